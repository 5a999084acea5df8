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
			"旧书馆关门后你醒来。找到出口：先点击管理员，拾起地上的钥匙，用钥匙开门。再把三张卡牌组合成通行证，交给守门石像；对密语锁输入GOD；走进出口。",
			"钟楼里，钟停了。点击地上的齿轮拾起它，再把齿轮交给钟，钟就会重新走动。",
			"花园深处有一座石门。在石门前输入密语PHI，门就会开启。",
			"地窖里很暗。点击烛台，把它点亮，就能看清出路。",
			"老人在等你。把地上的信拾起，交给他，他会讲出码头的秘密。",
			"画廊里挂着一幅画。把三张卡牌组合成画框，交给画，画中人会开口。",
			"塔顶的门上刻着字母。输入密语MARY，门就会打开。",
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

		archive("t.bin", sheets);
		archive("a0.bin", java.util.Arrays.copyOfRange(sprites, 0, 50));
		archive("a1.bin", java.util.Arrays.copyOfRange(sprites, 50, 90));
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
		for (char c : s.toCharArray()) {
			b.int16(c);
		}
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

		void ascii(String s) {
			for (char c : s.toCharArray()) {
				write(c);
			}
		}
	}
}
