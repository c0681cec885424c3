/*
 * Parses a timed lyric text file into LyricSentence objects and decodes binary pitch files into
 * WaveWord lists. formatLyric reads the whole file through getStringFromFile, walks it line by
 * line, and stores the sentences and sing start time in instance fields, so getSentences and
 * getStartTime report the most recent formatLyric call. Sentence lines may be split at spaces,
 * padded with blank sentences over long gaps, and trimmed where they overlap the previous
 * sentence. Every sentence start is also appended to the static wordStarts list. LoadPitch and
 * LoadPitchCompressed are static and use none of the lyric state.
 */
package com.obtalin.songlyric;

import com.obtalin.util.Util;
import com.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LyricReader {
	/**
	 * Set only by createInstance; getInstance returns null until that has run.
	 */
	private static LyricReader instance;
	private final int LINE_LASTWORD_MAXTIME = 2000; // 每一句最后一个字的保持时间的最大长度
	private final int WAVE_SAMPLE_MINSECS = 60;
	private static int maxLineNum = 3; // 最大允许行数
	private boolean lineModel = true;
	/**
	 * Static, so every reader shares it: each parsed sentence start, including wrapped pieces, is
	 * appended, and nothing in this class clears it.
	 */
	public static ArrayList<Integer> wordStarts = new ArrayList<>();
	
	private List<LyricSentence> sentences;
	private int startSingTime;
	private int preWordStopTime = 0;

	public File curFile;

	public void LryicReader() {
	}
	
	public static LyricReader getInstance()
	{
		return instance;
	}
	
	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls still build only
	 * one; later calls return that same object.
	 */
	public static LyricReader createInstance()
	{
		synchronized (LyricReader.class)
		{
			if(instance == null)
			{
				instance = new LyricReader();
			}
		}
		return instance;
	}

	/**
	 * 歌词格式化 自动换行
	 * 
	 * @param file
	 */
	public boolean formatLyric(File file) {
		return formatLyric(file, true);
	}

	/**
	 * 歌词格式化
	 * 
	 * @param file
	 * @param isAuto
	 *            true:自动换行 ，false:不换行
	 */
	public boolean formatLyric(File file, boolean isAuto) {
		// Reset before the file is checked, so a rejected file leaves sentences null and the start
		// time 0.
		curFile = file;
		startSingTime = 0;
		sentences = null;
		if (file == null || !file.exists() || file.length() < 1)
			return false;
		
		try {
			String lyric = getStringFromFile(file);
			if (Util.isEmptyStr(lyric)) {
				return false;
			}
			sentences = new ArrayList<LyricSentence>();
			// Split on \n only, so a \r from CRLF files stays at the end of each line.
			String[] lines = lyric.split("\n");
			int lineNum = lines.length;
			
			LyricSentence currectSentence;
			LyricWord newWord;
			String wordStartTime;
			String wordendTime;
			String word = "";
			String startTimeLine;
			String endTimeLine;
			int offset = 0;
			for (int i = 0; i < lineNum; i++) {
				int lastLine = sentences.size();
				String line = lines[i];
				// Blank lines, lines shorter than five characters and lines without '[' are
				// ignored.
				if (line == null || line.trim().length() <= 0
						|| line.length() < 5 || !line.contains("["))
					continue;

				int firstLeftBracket = line.indexOf('[', 0) + 1;
				int firstComma = line.indexOf(",", firstLeftBracket);
				// With no comma after the '[' the line is an attribute such as [start:12000]; only
				// the start attribute is used, and it sets startSingTime.
				if (firstComma == -1) {
					// 属性行
					int isColon = line.indexOf(":");

					if(isColon > 0){
						int firstRightBracket = line.indexOf("]", isColon);
						if(firstRightBracket >= 0){
							String attr = line.substring(firstLeftBracket, isColon);
							if(attr.equals("start")){
								startTimeLine = line.substring(isColon + 1, firstRightBracket);
								startSingTime = ParseUtils.getInt(startTimeLine);
							}
						}
					}
					
				} else {
					// Sentence lines have the form [start,duration] followed by
					// <wordStart,wordDuration,x>text groups; a negative start skips the whole
					// line.
					int firstRightBracket = line.indexOf("]", firstComma);
					if (firstRightBracket != -1) {
						// 前提条件：["时间,时长"]
						startTimeLine = line.substring(firstLeftBracket, firstComma);
						endTimeLine = line.substring(firstComma + 1,
								firstRightBracket);

						if (ParseUtils.getInt(startTimeLine) >= 0) {
							currectSentence = new LyricSentence();
							currectSentence.start = ParseUtils.getInt(startTimeLine);
							wordStarts.add(currectSentence.start);
							currectSentence.stop = ParseUtils.getInt(endTimeLine)
									+ currectSentence.start;

							currectSentence.words = new ArrayList<LyricWord>();
							currectSentence.fulltxt = "";

							// Without a start attribute the first sentence start becomes the sing
							// start, so sentences from there on pass the start>=startSingTime
							// checks below.
							if (startSingTime == 0) {
								startSingTime = currectSentence.start;
							}
							
							int size = sentences.size();
							LyricSentence item = null;
							if (size >= 1) {
								item = sentences.get(size-1);
								// item is the last sentence so far; after the word loop it also
								// supplies the stop for a zero-length sentence.
								if (item != null && (currectSentence.start - item.stop) > 10 * 1000) {
									// 两句间隔超过10秒时，添加一句空句子，用作缓冲
									LyricWord lw = new LyricWord();
									LyricSentence ls = new LyricSentence();
									ls.start = item.stop;
									ls.stop = ls.start;
									ls.fulltxt = " ";
									ls.words = new ArrayList<LyricWord>();
									lw.start = ls.start;
									lw.stop = ls.stop;
									lw.word = " ";
									ls.words.add(lw);
									
									sentences.add(ls);
								}
							}
							int firstLeftAngledBracket = line.indexOf('<', firstRightBracket);
							boolean bWrap = true; //一个单词是否换行
							// Each pass reads one group: the first field is the word start
							// relative to the sentence start minus offset, the second its
							// duration, the third is skipped, and the text runs to the next '<' or
							// the end of the line.
							while (firstLeftAngledBracket != -1) {
								boolean newSentence = false;
								
								if (firstLeftAngledBracket != 0){
									int firstCommaC = line.indexOf(',', firstLeftAngledBracket);
									int secondCommaC = line.indexOf(',', firstCommaC + 1);
									wordStartTime = line.substring(firstLeftAngledBracket + 1, firstCommaC);
									wordendTime = line.substring(firstCommaC + 1,secondCommaC);
									int firstRightAngledBracket = line.indexOf('>', secondCommaC);
									firstLeftAngledBracket = line.indexOf('<',firstRightAngledBracket);
									
									String fiWord;
									if (firstLeftAngledBracket > 0)
										fiWord = line.substring(firstRightAngledBracket + 1, firstLeftAngledBracket);
									else
										fiWord = line.substring(firstRightAngledBracket + 1, line.length());

									word = fiWord;

									newWord = new LyricWord();
									// Example: sentence start 10000, offset 0 and <500,300,0> give
									// a word from 10500 to 10800; the sentence stop grows to cover
									// any word ending later.
									newWord.start = ParseUtils.getInt(wordStartTime)
											+ currectSentence.start
											- offset;
									newWord.stop = ParseUtils.getInt(wordendTime) + newWord.start;
									newWord.word = fiWord;
									
									currectSentence.fulltxt += fiWord;
									
									currectSentence.words.add(newWord);
									
									preWordStopTime = newWord.stop;

									if (currectSentence.stop <= newWord.stop) {
										currectSentence.stop = newWord.stop;
									}
									
									// 出现超过2个字符的词后不再自动换行
									if (bWrap) 
									{
										if(!Util.isEmptyStr(fiWord) && fiWord.length() > 2)
											bWrap = false;
									}
									
									// Auto wrap splits at a word containing a space when more
									// groups follow: the sentence ends at that word's stop, its
									// leftover time ti moves to a new sentence starting there, and
									// the space is removed from the word while fulltxt keeps it.
									if(isAuto && bWrap && (firstLeftAngledBracket > 0) && word != null && word.contains(" ")){
										newWord.word = newWord.word.replace(" ", "");
										int ti = currectSentence.stop - newWord.stop;
										currectSentence.stop = newWord.stop;
										if(currectSentence.start >= startSingTime)
											sentences.add(currectSentence);
										LyricSentence nextSentence = new LyricSentence();
										nextSentence.start = currectSentence.stop + 0;
										wordStarts.add(nextSentence.start);
										nextSentence.stop = nextSentence.start + ti;
										nextSentence.words = new ArrayList<LyricWord>();
										nextSentence.fulltxt = "";
										currectSentence = nextSentence;
										newSentence = true;
									}
								}
								
								// After a split, offset becomes the next group's own start field,
								// so that word starts exactly at the new sentence start. Example:
								// split at 10400 and next group <600,...> gives 600 + 10400 - 600
								// = 10400; later words keep their spacing.
								if (newSentence) {
									int firstCommaC = line.indexOf(',', firstLeftAngledBracket);
									if(firstCommaC > 0){
										String str = line.substring(firstLeftAngledBracket + 1, firstCommaC);
										offset = ParseUtils.getInt(str);
									}
								}
							}
							// A sentence with no word groups gets one empty word spanning it, so
							// drawing finds at least one word.
							if(currectSentence.words.size() == 0){
								currectSentence.words.add( new LyricWord(currectSentence.start, currectSentence.stop, "",  0));
							}
							
							if(currectSentence.stop <= currectSentence.start && item != null){		// 对最后一句进行延长时
								currectSentence.stop  = item.stop;
							}

							// offset applies within one line only.
							offset = 0;
							if(currectSentence.start >= startSingTime)
								sentences.add(currectSentence);

							// lastLine is the sentence count before this line, so index lastLine
							// is the first sentence this line added, possibly the gap filler, and
							// lastLine - 1 the one before it.
							if(i < 1 || lastLine < 1)
								continue;
							
							LyricSentence ls1 = sentences.get(lastLine);
							LyricSentence ls2 = sentences.get(lastLine - 1);
							
							int v = ls2.stop - ls1.start;
							
							// If the previous sentence runs past the new start, it is cut to end 1
							// ms earlier. Its last word is trimmed if it starts before the new
							// sentence; otherwise word j moves earlier by (v / count) * j.
							// Example: overlap 300 with 3 words gives t = 100 and shifts of 0, 100
							// and 200.
							if (v > 0 && ls1.start > ls2.start) {
								ls2.stop = ls1.start - 1;
								
								int sum = ls2.words.size();
								LyricWord lw = ls2.words.get(sum - 1);
								
								if(lw.start < ls1.start){ //大部分是最后一个单词时间放够的话，就挪最后一个单词时间，不够的话就均分给所有有字符长度的单词
									lw.stop = ls2.stop;
									continue;
								}
								
								int t = v / sum;
								for(int j=0; j < sum; ++j){
									lw = ls2.words.get(j);
									lw.start -= (t) * j;		// 把间隔时间折到每句的每个字上
									lw.stop -= (t) * j;		// 把间隔时间折到每句的每个字上
								}
								
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// Any exception while parsing ends the loop silently; sentences keeps what was built and
		// the result is still true.
		return true;
	}

	/**
	 * 根据文件加载字符串
	 * */
	public static String getStringFromFile(File aFile) throws Exception {
		// Returns an empty string for a null or missing file, a length of 0 or 1 byte, or a read
		// failure. The char buffer is sized from the byte length, text is decoded with
		// FileReader's default charset, and only the rc characters from the single read call are
		// kept.
		StringBuilder contents = null;
		if (aFile != null && aFile.exists()) {
			long length = aFile.length();
			if (length <= 1 || length >= Integer.MAX_VALUE)
				return "";

			try (FileReader in = new FileReader(aFile)) {
				char[] b = new char[(int) length];
				int rc = in.read(b);
				LogUtils.e("read", String.valueOf(rc));
				contents = new StringBuilder().append(b,0 ,rc);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (contents == null) ? "" : contents.toString();
	}

	public List<LyricSentence> getSentences() {
		return sentences;
	}

	/**
	 * 获取歌曲起唱时间
	 */
	public int getStartTime() {
		return startSingTime;
	}

	public static int Byte2Int(byte[] b, int pos) {
		// Builds a 32-bit int from the four bytes at pos, least significant byte first; pos must
		// leave four bytes in the array.
		return (b[pos + 3] & 0xFF) << 24 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 1] & 0xFF) << 8 | (b[pos + 0] & 0xFF) << 0 ;
	}

	/**
	 * Reads a pitch file whose first int, combined with sign, gives the XOR key applied to every
	 * later value; the rest is a run of 16-byte records of start time, duration, level and pitch
	 * number. Returns null for a missing or empty file, a read error, a level above 11 or a pitch
	 * number above the header value.
	 */
	public static List<WaveWord> LoadPitch(File file, int offsetDelay) {
		if (file == null || !file.exists() || file.length() < 1)
			return null;

		List<WaveWord> pitch = new ArrayList<WaveWord>();
		int next = 0; // 下一个字
		int duration = 0;
		int startTime = 0; // 绝对开始时间
		int level = 0; // 幅度
		int pitchNum = 0;
		int sign = 0x045c12;
		int header = 0;
		int key = 0;

		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			in.read(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Each next++ group advances four bytes, one int.
		header = Byte2Int(data, next++);
		next++;
		next++;
		next++;// 跳过第一个数
		key = ~(header ^ sign);
		// The loop stops once fewer than 16 bytes remain from next, so a trailing partial record
		// is ignored.
		while (true) {
			// 0-3
			if (next > data.length - 16)
				break;

			startTime = Byte2Int(data, next++) ^ key;
			next++;
			next++;
			next++;

			// 4-7
			duration = Byte2Int(data, next++) ^ key;
			next++;
			next++;
			next++;

			// 8-11
			level = Byte2Int(data, next++) ^ key;
			if (level > 11)
				return null;

			next++;
			next++;
			next++;

			// 12-15
			pitchNum = Byte2Int(data, next++) ^ key;
			next++;
			next++;
			next++;

			if (pitchNum > header)
				return null;

			// Records whose duration equals their start time are dropped and do not update the
			// previous word.
			if (duration == startTime)
				continue;

			int size = pitch.size();
			// Each kept record sets the previous word's nextStartTime to its own start, linking
			// the list in file order.
			if (size > 0) {
				WaveWord word = pitch.get(size - 1);
				word.nextStartTime = startTime;
			}

			WaveWord waveWord = new WaveWord(startTime, duration, level, pitchNum);
			pitch.add(waveWord);
		}

		int size = pitch.size();
		if (size > 0) {
			WaveWord word = pitch.get(size - 1);
			// The last word has no successor, so its nextStartTime is set 999999 past its lastTime
			// field.
			word.nextStartTime = word.lastTime + 999999;
		}

		return pitch;

	}

	/** A gzip-compressed pitch file: unpacked beside it, then read as by LoadPitch. */
	public static List<WaveWord> LoadPitchCompressed(File file) {
		if (file == null || !file.exists()) return null;
		// The output path is the input path plus .pitch, and FileOutputStream overwrites any file
		// there; any failure while decompressing returns null without parsing.
		File plain = new File(file.getPath() + ".pitch");
		try (InputStream in = new GZIPInputStream(new FileInputStream(file)); OutputStream out = new FileOutputStream(plain)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		} catch (Exception e) {
			return null;
		}
		return LoadPitch(plain, 0);
	}
}
