import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource archives under /res/ from the plain data below. Run by the build:
 * java -Dfile.encoding=UTF-8 src/tools/BuildResources.java OUTPUT_DIRECTORY
 * All art is a flat-coloured placeholder.
 */
public class BuildResources {
	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		screens();
		stages();
		archive("t.bin", sheets);
		archive("a0.bin", java.util.Arrays.copyOfRange(sprites, 0, 50));
		archive("a1.bin", java.util.Arrays.copyOfRange(sprites, 50, 90));
	}

	// ------------------------------------------------------------------------------------------
	// The screens: logos, sound, texts, the screen sheet and the two cursors
	// ------------------------------------------------------------------------------------------

	static final String HELP = String.join("\r\n",
			"【操作】",
			"方向键或2468：移动光标",
			"5键：行走、点击、快进文字",
			"1键：进入手牌，方向键选牌",
			"  5键拿起卡牌，再按5使用",
			"  1键放回卡牌",
			"7键：查看卡牌说明",
			"3键：组合画面，5键放牌",
			"  左软键组合，1键重置",
			"左软键：游戏菜单",
			"右软键：故事提示",
			"",
			"【提示】",
			"点击人物可以对话。",
			"点击物品可以查看或拾取。",
			"关着的门需要用卡牌打开。",
			"有的物品要输入密语，",
			"上下键换字母，左右换位，",
			"左软键确认，右软键取消。",
			"三张卡牌可能组合成新卡。",
			"走进开着的门就能通过。",
			"每过一关自动存档。",
			"",
			"左软键翻页 右软键返回");

	static final String ABOUT = String.join("\r\n",
			"【关于】",
			"夜行谜城",
			"一款解谜冒险游戏",
			"",
			"版本 1.0",
			"",
			"右软键返回");

	/** Three loading lines per stage. */
	static final String SCENE = String.join("\r\n",
			"第一章", "旧书馆", "夜色初临",
			"第二章", "钟楼", "齿轮之声",
			"第三章", "花园", "迷途小径",
			"第四章", "地窖", "烛火摇曳",
			"第五章", "码头", "雾中来信",
			"第六章", "画廊", "无声之画",
			"第七章", "塔顶", "星图再现",
			"第八章", "黎明", "最后一问");

	static final String[] STORY = {
			"书馆关门了。点击管理员，拾起地上的钥匙，用钥匙开门。石像会给你一张碎片，按3把三张碎片组合成通行证，交给守卫；对密语锁输入GOD，走进出口。",
			"钟楼里，钟停了。点击地上的齿轮拾起它，再把齿轮交给钟，钟就会重新走动。",
			"花园深处有一块石碑。点击石碑，输入密语PHI，路就会开启。",
			"地窖里很暗。点击烛台，把它点亮，就能看清出路。",
			"老人在码头等你。把地上的信拾起，交给他，他会告诉你下一步。",
			"画廊里挂着一幅画。走到画前，听画中人把话说完。",
			"塔门需要星图。按3把手中的三张卡牌组合成星图，交给塔门。",
			"黎明将至，最后一位朋友在等你。走到他身边，听他讲完。",
			"你走出了迷城，回头望去，塔楼在晨光中渐渐消失。",
			"所有的谜题都有答案，只是需要耐心去寻找。",
			"感谢你的陪伴。旅程结束了，但故事还在继续。" };

	static void screens() throws IOException {
		archive("logo.bin",
				png(120, 40, 0xEE1921),
				png(146, 80, 0x4477AA),
				png(104, 30, 0x9BA6AD),
				png(100, 60, 0x311000),
				png(176, 208, 0x5A3A20),
				png(176, 208, 0x311000));
		archive("sound.bin", midi(60), midi(67), wav());
		archive("string.bin", text(HELP), text(ABOUT));
		archive("scene.bin", text(SCENE));
		byte[][] story = new byte[STORY.length][];
		for (int i = 0; i < story.length; i++) {
			story[i] = text(STORY[i]);
		}
		archive("story.bin", story);

		// Sheet 6 is the screen sheet, sheet 7 holds the HUD tool and the two cursors' frames.
		Sheet screen = new Sheet(67);
		screen.set(7, 176, 32, 1, 2);
		for (int i = 9; i <= 12; i++) {
			screen.set(i, 6, 6, 2, 3);
		}
		screen.set(14, 44, 8, 11, 2);
		screen.set(15, 30, 10, 11, 2);
		screen.set(16, 14, 3, 10, 0);
		screen.set(17, 14, 3, 10, 0);
		for (int i = 18; i <= 21; i++) {
			screen.set(i, 4, 4, 2, 3);
		}
		for (int i = 0; i < 26; i++) {
			screen.letter(26 + i, LETTERS[i]);
		}
		screen.set(52, 14, 12, 8, 3);
		screen.set(53, 14, 12, 7, 3);
		int[] portraits = { 55, 56, 57, 58, 63, 65, 66 };
		for (int i = 0; i < portraits.length; i++) {
			screen.set(portraits[i], 22, 22, 9 + i % 7, 3);
		}
		screen.set(59, 20, 20, 10, 0);
		screen.set(60, 80, 6, 11, 2);
		screen.set(61, 68, 6, 11, 2);
		screen.set(62, 120, 24, 1, 3);
		screen.set(64, 176, 32, 1, 2);

		Sheet tools = new Sheet(12);
		int[] cursorColours = { 10, 6, 7, 12 };
		for (int i = 0; i < 4; i++) {
			tools.set(i, 9, 9, 0, cursorColours[i]);
		}
		for (int i = 0; i < 5; i++) {
			tools.set(4 + i, 20 * i + 18, 53, 1, 2);
		}
		tools.set(11, 16, 16, 4, 2);
		sheets[6] = screen.bytes();
		sheets[7] = tools.bytes();

		Sprite cursor = new Sprite(7);
		for (int i = 0; i < 4; i++) {
			cursor.state(i, -4, -4, -2, 2, -2, 2);
		}
		sprites[8] = cursor.bytes(-5, 5, -5, 5);
		Sprite wheels = new Sprite(7);
		for (int i = 0; i < 5; i++) {
			wheels.state(4 + i, -10 * i - 7, -25, 0, 0, 0, 0);
		}
		sprites[34] = wheels.bytes(-57, 57, -25, 28);
	}

	// ------------------------------------------------------------------------------------------
	// The stages: levels, quest tables, dialogue, and the sprites and sheets of what they hold
	// ------------------------------------------------------------------------------------------

	/** Sprite groups; a group's id is its sprite id and the kind of its sprites. */
	static final int PLAYER = 0, NPC = 1, CURSOR = 8, SHELF = 9, LOCK = 10, DOOR = 11, STATUE = 13, GUARD = 14,
			KEY = 21, PIECE_A = 22, PIECE_B = 23, PIECE_C = 24, PASS = 25;

	/** Per group: width, height, colour, colour when activated. Blockers stand aside when activated. */
	static final int[][] LOOKS = {
			{ PLAYER, 12, 24, 9, 9 }, { NPC, 12, 24, 8, 13 }, { SHELF, 20, 36, 11, 11 }, { LOCK, 16, 16, 10, 8 },
			{ DOOR, 16, 32, 7, 5 }, { STATUE, 20, 36, 12, 12 }, { GUARD, 20, 36, 4, 15 }, { KEY, 16, 16, 10, 10 },
			{ PIECE_A, 16, 16, 14, 14 }, { PIECE_B, 16, 16, 15, 15 }, { PIECE_C, 16, 16, 13, 13 },
			{ PASS, 16, 16, 6, 6 } };

	static void stages() throws IOException {
		Sheet objects = new Sheet(0);
		for (int[] look : LOOKS) {
			int w = look[1], h = look[2];
			int plain = objects.add(w, h, look[3], 5);
			int active = objects.add(w, h, look[4], look[3] == look[4] ? 5 : 6);
			boolean blocker = look[0] > DOOR && look[0] < KEY || look[0] == SHELF;
			boolean door = look[0] == DOOR;
			Sprite sprite = new Sprite(0);
			for (int i = 0; i < 4; i++) {
				int b = door ? 8 : 0;
				if (i == 1 && blocker) {
					sprite.state(active, w / 2 + 2, -h, 0, 0, 0, 0);
				} else {
					sprite.state(i == 1 ? active : plain, -w / 2, -h, -w / 2, w / 2, -h - b, b);
				}
			}
			sprites[look[0]] = sprite.bytes(-w / 2, w / 2 + w + 2, -h, 0);
		}
		sheets[0] = objects.bytes();
		Sheet tiles = new Sheet(0);
		tiles.add(16, 16, 11, 0);
		tiles.add(16, 16, 1, 2);
		sheets[1] = tiles.bytes();

		List<byte[]> levels = new ArrayList<>(), books = new ArrayList<>(), talks = new ArrayList<>();
		for (Stage stage : new Stage[] { stage0(), stage1(), stage2(), stage3(), stage4(), stage5(), stage6(), stage7() }) {
			levels.add(stage.level());
			books.add(stage.book());
			talks.add(text(stage.talk));
		}
		archive("s.bin", levels.toArray(new byte[0][]));
		archive("d.bin", books.toArray(new byte[0][]));
		archive("converseText.bin", talks.toArray(new byte[0][]));
	}

	/** Two rooms joined by a door; the exit lies behind a guard, beyond a partition. */
	static Stage stage0() {
		Stage s = new Stage(
				"#.....#............##...........#......#",
				"#.....#............##...........#......#",
				"#.....#............##...........#......#",
				"#..................##..................#",
				"#..................##..................#",
				"#..................##...........#......#",
				"#..................##...........#......#");
		s.area(0, 320).area(320, 640);
		s.quest(0, "我", "是我自己。", PLAYER, 127, 0);
		s.quest(1, "管理员", "书馆关门了。", NPC, 0, 0, 0, "还有别的出口吗？", 1, "钥匙掉在地上了。");
		s.quest(2, "旧钥匙", "一把旧钥匙。", KEY, 0, -1);
		s.quest(3, "木门", "门锁着。", DOOR, 2, 0);
		s.quest(4, "书架", "满架的旧书。", SHELF, 127, 0);
		s.quest(5, "石像", "石像手里有张纸。", STATUE, 0, 6);
		s.quest(6, "碎片甲", "通行证的一角。", PIECE_A, 0, -2);
		s.quest(7, "碎片乙", "通行证的中段。", PIECE_B, 0, 0).icon = true;
		s.quest(8, "碎片丙", "通行证的末端。", PIECE_C, 0, 0).icon = true;
		s.quest(9, "通行证", "拼好的通行证。", PASS, 0, 0);
		s.quest(10, "守卫", "守卫拦住了路。", GUARD, 9, 0);
		s.quest(11, "密语锁", "锁上有三个空格。", LOCK, -1, 0);
		s.quest(12, "出口", "出口被封住了。", DOOR, 127, 0);
		s.quest(13, "侧门", "回书馆的门。", DOOR, 127, 0);
		s.recipe(6, 7, 8, 9);
		s.unit(PLAYER, 48, 120, 0, 0);
		s.unit(NPC, 120, 80, 0x80, 1);
		s.unit(KEY, 200, 140, 0, 2);
		s.unit(SHELF, 250, 64, 0, 4);
		s.unit(DOOR, 296, 112, 0x80, 3).door(1, 23, 7, 0);
		s.unit(DOOR, 344, 112, 1, 13).door(0, 16, 7, 1);
		s.unit(STATUE, 420, 64, 0, 5);
		s.unit(GUARD, 520, 128, 0, 10);
		s.unit(LOCK, 570, 80, 0, 11).keyword(2);
		s.unit(DOOR, 616, 112, 0x80, 12).door(0x7F, 0, 0, 0).watch(8, 1);
		s.dialogue(440, 0, 470, 176, 20, "索菲：你终于来了。", "兰登：这里是哪里？", "索菲：先找到出口再说。");
		return s;
	}

	/** One room 320 pixels wide, with the player at its left. */
	static Stage room() {
		Stage s = new Stage(
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#");
		s.area(0, 320);
		s.quest(0, "我", "是我自己。", PLAYER, 127, 0);
		s.unit(PLAYER, 40, 120, 0, 0);
		return s;
	}

	static Stage stage1() {
		Stage s = room();
		s.quest(1, "齿轮", "一只铜齿轮。", KEY, 0, -1);
		s.quest(14, "钟", "钟停了。", SHELF, 1, 0);
		s.unit(KEY, 160, 140, 0, 1);
		s.unit(SHELF, 260, 64, 0, 14);
		return s;
	}

	static Stage stage2() {
		Stage s = room();
		s.quest(1, "石碑", "碑上有三个空格。", LOCK, -1, 0);
		s.fill(15);
		s.unit(LOCK, 260, 96, 0, 1).keyword(3);
		return s;
	}

	static Stage stage3() {
		Stage s = room();
		s.quest(1, "烛台", "一只没点的烛台。", LOCK, 0, 0);
		s.fill(16);
		s.unit(LOCK, 240, 80, 0, 1);
		return s;
	}

	static Stage stage4() {
		Stage s = room();
		s.quest(1, "老人", "老人在等一封信。", NPC, 2, 0);
		s.quest(2, "信", "一封旧信。", KEY, 0, -1);
		s.quest(3, "油灯", "灯亮着。", LOCK, 127, 0);
		s.unit(NPC, 250, 90, 0x80, 1);
		s.unit(KEY, 140, 140, 0, 2);
		s.unit(LOCK, 200, 64, 0, 3).watch(2, 1);
		return s;
	}

	static Stage stage5() {
		Stage s = room();
		s.quest(1, "画", "画中人望着你。", SHELF, 127, 0);
		s.unit(SHELF, 260, 64, 0, 1);
		s.dialogue(200, 0, 240, 176, 2, "雷米：你终于来了。", "兰登：你是谁？", "雷米：去塔顶吧。");
		return s;
	}

	static Stage stage6() {
		Stage s = room();
		s.quest(1, "星图一", "星图的一角。", PIECE_A, 0, 0).icon = true;
		s.quest(2, "星图二", "星图的中段。", PIECE_B, 0, 0).icon = true;
		s.quest(3, "星图三", "星图的末端。", PIECE_C, 0, 0).icon = true;
		s.quest(4, "星图", "完整的星图。", PASS, 0, 0);
		s.quest(5, "塔门", "门上画着星座。", DOOR, 4, 0);
		s.recipe(1, 2, 3, 4);
		s.fill(20);
		s.unit(DOOR, 280, 112, 0x80, 5).door(0, 2, 7, 0);
		return s;
	}

	static Stage stage7() {
		Stage s = room();
		s.quest(1, "朋友", "朋友望着远方。", NPC, 127, 0);
		s.unit(NPC, 260, 100, 0x80, 1);
		s.dialogue(220, 0, 250, 176, 2, "提弩：天要亮了。", "兰登：我们出来了。", "提弩：是的，一切都结束了。");
		return s;
	}

	/**
	 * One stage: its map (floor rows between three rows of wall above and one below), areas, quest
	 * records, recipes, units and dialogue trigger. Views are split into cells 88 pixels wide.
	 */
	static class Stage {
		static final int CELL = 88, TOP = 3;
		String[] rows;
		int cols;
		List<int[]> areas = new ArrayList<>();
		Quest[] quests = new Quest[0];
		List<int[]> recipes = new ArrayList<>();
		List<Unit> units = new ArrayList<>();
		/** The dialogue trigger's area (x, y, right, bottom) and camera column, or null. */
		int[] trigger;
		String talk = "";

		Stage(String... floor) {
			cols = floor[0].length();
			String wall = floor[0].replaceAll(".", "#");
			rows = new String[TOP + floor.length + 1];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i >= TOP && i < TOP + floor.length ? floor[i - TOP] : wall;
			}
		}

		Stage area(int left, int right) {
			areas.add(new int[] { left, 0, right, rows.length * 16 });
			return this;
		}

		Quest quest(int code, String name, String message, int group, int needs, int gives, Object... options) {
			if (code >= quests.length) {
				quests = java.util.Arrays.copyOf(quests, code + 1);
			}
			return quests[code] = new Quest(name, message, group, needs, gives, options);
		}

		void recipe(int a, int b, int c, int result) {
			recipes.add(new int[] { a, b, c, result });
		}

		Unit unit(int group, int x, int y, int state, int code) {
			Unit u = new Unit();
			u.data = new int[] { group, x, x >> 8, y, y >> 8, state, 0, code, 0, 0, 0, 0, 0, 0, 0 };
			units.add(u);
			return u;
		}

		/** Units up to the slot that no cell lists, so they are never spawned. */
		void fill(int slot) {
			while (units.size() < slot) {
				unit(LOCK, 0, 0, 0, 0).hidden = true;
			}
		}

		/** A dialogue trigger over the area; the camera jumps to the column when it fires. */
		void dialogue(int x, int y, int right, int bottom, int column, String... lines) {
			trigger = new int[] { x, y, right, bottom, column };
			talk = String.join("\r\n", lines);
		}

		byte[] level() {
			Bytes b = new Bytes();
			int width = cols * 16, height = rows.length * 16, cells = width / CELL;
			b.int16(CELL).int16(height);
			b.write(0);
			b.write(0);
			b.write(0);
			// The map: sheet 1, tile 0 the floor and 1 the wall, solid in all four of its cells.
			b.write(1);
			b.int16(cols).int16(rows.length);
			for (String row : rows) {
				for (char c : row.toCharArray()) {
					b.write(c == '#' ? 1 : 0);
				}
			}
			for (int y = 0; y < rows.length * 2; y++) {
				for (int x = 0; x < cols * 2; x++) {
					b.write(rows[y / 2].charAt(x / 2) == '#' ? 1 : 0);
				}
			}
			b.write(areas.size());
			for (int[] a : areas) {
				for (int v : a) {
					b.int16(v);
				}
			}
			// Groups: every unit's and card's group and the cursor, each pool twice what it needs.
			int[] pool = new int[90];
			pool[CURSOR] = 2;
			for (Unit u : units) {
				pool[u.data[0]] += 2;
			}
			for (Quest q : quests) {
				if (q != null) {
					pool[q.group] += 2;
				}
			}
			Bytes groups = new Bytes();
			int count = 0;
			for (int g = 0; g < pool.length; g++) {
				if (pool[g] > 0) {
					groups.write(g);
					groups.write(pool[g]);
					groups.write(0);
					count++;
				}
			}
			b.write(count);
			b.write(groups.toByteArray(), 0, groups.size());
			// The trigger record: type 0 (a dialogue), the area at bytes 10-17, the column at 19.
			b.write(trigger == null ? 0 : 1);
			if (trigger != null) {
				b.write(2);
				b.write(new byte[10], 0, 10);
				b.int16(trigger[0]).int16(trigger[1]).int16(trigger[2]).int16(trigger[3]);
				b.write(0);
				b.write(trigger[4]);
			}
			b.write(units.size());
			for (Unit u : units) {
				b.write(u.data.length - 7);
				for (int v : u.data) {
					b.write(v);
				}
			}
			// Per cell: the trigger where a view from the cell can reach it, then the pending
			// spawn (the player), then per cell the units a view from the cell can show.
			for (int c = 0; c < cells; c++) {
				boolean reach = trigger != null && visible(c, trigger[0], trigger[2]);
				b.write(reach ? 1 : 0);
				if (reach) {
					b.write(0);
				}
			}
			b.write(1);
			b.write(0);
			for (int c = 0; c < cells; c++) {
				Bytes slots = new Bytes();
				for (int i = 1; i < units.size(); i++) {
					int x = units.get(i).data[1] | units.get(i).data[2] << 8;
					if (!units.get(i).hidden && visible(c, x - 16, x + 16)) {
						slots.write(i);
					}
				}
				b.write(slots.size());
				b.write(slots.toByteArray(), 0, slots.size());
			}
			return b.toByteArray();
		}

		/** Whether a view whose left edge lies in the cell, inside an area, shows x from left to right. */
		boolean visible(int cell, int left, int right) {
			for (int[] a : areas) {
				int from = Math.max(cell * CELL, a[0]);
				int to = Math.min(cell * CELL + CELL - 1, Math.max(a[0], a[2] - 177));
				if (from <= to && right >= from && left < to + 176 && left < a[2] && right > a[0]) {
					return true;
				}
			}
			return false;
		}

		byte[] book() {
			// QuestBook.unload clears the option rows of the first four records, so every table
			// holds at least four.
			quests = java.util.Arrays.copyOf(quests, Math.max(4, quests.length));
			Bytes b = new Bytes();
			b.write(quests.length);
			for (int i = 0; i < quests.length; i++) {
				Quest q = quests[i] != null ? quests[i] : new Quest(null, null, LOCK, 127, 0);
				b.write(i);
				b.write(q.icon ? 1 : 0);
				utf(b, q.name);
				utf(b, q.message);
				b.write(q.group);
				b.write(q.needs);
				b.write(q.gives);
				for (int j = 0; j < 4; j++) {
					if (j * 2 < q.options.length) {
						b.write((Integer) q.options[j * 2]);
						utf(b, (String) q.options[j * 2 + 1]);
					} else {
						b.write(-1);
					}
				}
			}
			b.int32(recipes.size());
			for (int[] r : recipes) {
				b.write(r[0]);
				b.write(r[1]);
				b.write(r[2]);
				b.write(0);
				b.write(0);
				b.write(r[3]);
			}
			return b.toByteArray();
		}

		/** A byte count, then UTF-16LE characters; an empty string reads back as null. */
		static void utf(Bytes b, String s) {
			s = s == null ? "" : s;
			b.write(s.length() * 2);
			b.utf16(s);
		}
	}

	/**
	 * A quest record: the group of its cards, the code that activates it (0 a click, -1 a keyword,
	 * 127 nothing), what activation gives (-1 itself into the hand, N a card of code N), and its
	 * options as label index and text pairs.
	 */
	static class Quest {
		String name, message;
		int group, needs, gives;
		Object[] options;
		boolean icon;

		Quest(String name, String message, int group, int needs, int gives, Object... options) {
			this.name = name;
			this.message = message;
			this.group = group;
			this.needs = needs;
			this.gives = gives;
			this.options = options;
		}
	}

	/**
	 * Unit bytes: group, x, y, state with the mirror bits, palette set, code, watched slot and the
	 * state it brings, a door's target area, column, row and side, and the keyword number.
	 */
	static class Unit {
		int[] data;
		boolean hidden;

		Unit door(int area, int column, int row, int side) {
			data[10] = area;
			data[11] = column;
			data[12] = row;
			data[13] = side;
			return this;
		}

		Unit watch(int slot, int state) {
			data[8] = slot;
			data[9] = state;
			return this;
		}

		Unit keyword(int number) {
			data[14] = number;
			return this;
		}
	}

	static byte[][] sheets = new byte[20][];
	static byte[][] sprites = new byte[90][];

	/** A 5 x 7 glyph per letter A-Z: one base-32 digit per row, the top bit on the left. */
	static final String[] LETTERS = { "EHHVHHH", "UHHUHHU", "EHGGGHE", "UHHHHHU", "VGGUGGV", "VGGUGGG",
			"EHGNHHF", "HHHVHHH", "E44444E", "72222IC", "HIKOKIH", "GGGGGGV", "HRLLHHH", "HHPLJHH",
			"EHHHHHE", "UHHUGGG", "EHHHLID", "UHHUKIH", "FGGE11U", "V444444", "HHHHHHE", "HHHHHA4",
			"HHHLLLA", "HHA4AHH", "HHA4444", "V1248GV" };

	/** The one palette block: 0 is transparent. */
	static final int[] PALETTE = { 0x0000, 0xF310, 0xF875, 0xFDCB, 0xF9AB, 0xF000, 0xFFFF, 0xFC33,
			0xF3A3, 0xF36C, 0xFEC3, 0xF963, 0xF777, 0xF8C8, 0xFC8C, 0xF6CF };

	/** Frames of 4-bit colour indices, stacked one under another in the pixel data. */
	static class Sheet {
		List<byte[]> pixels = new ArrayList<>();
		List<int[]> sizes = new ArrayList<>();

		Sheet(int count) {
			for (int i = 0; i < count; i++) {
				add(1, 1, 0, 0);
			}
		}

		/** A w x h frame of one colour, with a border of another unless that is 0. */
		int add(int w, int h, int fill, int border) {
			byte[] p = new byte[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
					p[y * w + x] = (byte) (edge && border != 0 ? border : fill);
				}
			}
			pixels.add(p);
			sizes.add(new int[] { w, h });
			return pixels.size() - 1;
		}

		void set(int index, int w, int h, int fill, int border) {
			add(w, h, fill, border);
			pixels.set(index, pixels.remove(pixels.size() - 1));
			sizes.set(index, sizes.remove(sizes.size() - 1));
		}

		void letter(int index, String rows) {
			set(index, 10, 9, 1, 0);
			for (int y = 0; y < 7; y++) {
				int bits = Integer.parseInt(rows.substring(y, y + 1), 32);
				for (int x = 0; x < 5; x++) {
					if ((bits >> (4 - x) & 1) != 0) {
						pixels.get(index)[(y + 1) * 10 + x + 2] = 3;
					}
				}
			}
		}

		byte[] bytes() {
			int width = 0;
			int height = 0;
			Bytes b = new Bytes();
			b.write(0);
			b.int16(pixels.size());
			for (int[] size : sizes) {
				b.write(0);
				b.int16(0);
				b.int16(height);
				b.write(size[0]);
				b.write(size[1]);
				width = Math.max(width, size[0] + size[0] % 2);
				height += size[1];
			}
			b.write(1);
			b.write(1);
			for (int c : PALETTE) {
				b.int16(c);
			}
			b.int16(width);
			b.int16(height);
			byte[] data = new byte[width / 2 * height];
			int top = 0;
			for (int i = 0; i < pixels.size(); i++) {
				int w = sizes.get(i)[0];
				for (int y = 0; y < sizes.get(i)[1]; y++, top++) {
					for (int x = 0; x < w; x++) {
						data[top * width / 2 + x / 2] |= pixels.get(i)[y * w + x] << (x % 2 == 0 ? 4 : 0);
					}
				}
			}
			b.write(data, 0, data.length);
			return b.toByteArray();
		}
	}

	/** Sprite data: per state one part, one sheet frame at an offset, and the state's bounds. */
	static class Sprite {
		int sheet;
		List<int[]> states = new ArrayList<>();

		Sprite(int sheet) {
			this.sheet = sheet;
		}

		Sprite state(int frame, int dx, int dy, int left, int right, int top, int bottom) {
			states.add(new int[] { frame, dx, dy, left, right, top, bottom });
			return this;
		}

		/** The box that paint culls with: left, right, top and bottom. */
		byte[] bytes(int left, int right, int top, int bottom) {
			Bytes b = new Bytes();
			b.write(0);
			b.write(sheet);
			b.int16(states.size());
			for (int[] s : states) {
				b.int16(1);
				b.write(s[0]);
				b.write(s[1]);
				b.write(s[2]);
			}
			b.int16(states.size());
			for (int i = 0; i < states.size(); i++) {
				int[] s = states.get(i);
				b.write(s[3]);
				b.write(s[4]);
				b.write(s[5]);
				b.write(s[6]);
				b.int16(1);
				b.write(i);
			}
			b.int16(left);
			b.int16(right);
			b.int16(top);
			b.int16(bottom);
			return b.toByteArray();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Formats
	// ------------------------------------------------------------------------------------------

	/** Count, offsets from the end of the table, data; then one empty closing entry. */
	static void archive(String name, byte[]... entries) throws IOException {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] == null) {
				entries[i] = new byte[0];
			}
		}
		Bytes b = new Bytes();
		b.int32(entries.length + 1);
		int offset = 0;
		for (byte[] e : entries) {
			b.int32(offset);
			offset += e.length;
		}
		b.int32(offset);
		for (byte[] e : entries) {
			b.write(e, 0, e.length);
		}
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			b.writeTo(f);
		}
	}

	/** A byte-order mark, then UTF-16LE characters. */
	static byte[] text(String s) {
		Bytes b = new Bytes();
		b.int16(0xFEFF);
		b.utf16(s);
		return b.toByteArray();
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** A standard MIDI file of one track: four notes from the given one up. */
	static byte[] midi(int note) {
		Bytes track = new Bytes();
		for (int i = 0; i < 4; i++) {
			int n = note + i * 2;
			track.write(new byte[] { 0, (byte) 0x90, (byte) n, 100, 96, (byte) 0x80, (byte) n, 0 }, 0, 8);
		}
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, 4);
		Bytes b = new Bytes();
		b.ascii("MThd");
		b.be32(6);
		b.be16(0);
		b.be16(1);
		b.be16(96);
		b.ascii("MTrk");
		b.be32(track.size());
		b.write(track.toByteArray(), 0, track.size());
		return b.toByteArray();
	}

	/** A quarter second of an 8-bit, 8000 Hz square wave. */
	static byte[] wav() {
		int samples = 2000;
		Bytes b = new Bytes();
		b.ascii("RIFF");
		b.int32(36 + samples);
		b.ascii("WAVEfmt ");
		b.int32(16);
		b.int16(1);
		b.int16(1);
		b.int32(8000);
		b.int32(8000);
		b.int16(1);
		b.int16(8);
		b.ascii("data");
		b.int32(samples);
		for (int i = 0; i < samples; i++) {
			b.write((i / 10) % 2 == 0 ? 0xA0 : 0x60);
		}
		return b.toByteArray();
	}

	/** Little-endian writer, with the big-endian fields that MIDI needs. */
	static class Bytes extends ByteArrayOutputStream {
		Bytes int16(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		Bytes int32(int v) {
			int16(v);
			return int16(v >> 16);
		}

		void be16(int v) {
			write(v >> 8);
			write(v);
		}

		void be32(int v) {
			be16(v >> 16);
			be16(v);
		}

		void utf16(String s) {
			for (char c : s.toCharArray()) {
				int16(c);
			}
		}

		void ascii(String s) {
			for (char c : s.toCharArray()) {
				write(c);
			}
		}
	}
}
