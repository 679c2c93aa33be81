/*
 * Holds shared game state (screen size, language, sound flag) and static helpers for wrapping and
 * paging text, drawing shadowed strings, generating random numbers from a 624-entry twisted table,
 * length-prefixed string I/O, and loading sprite frames and animation tables from resources.
 * wrapText must run before drawPage, which returns early until the ready flag is set. wrapText
 * only rebuilds its lines after clearText has nulled them. initScreen seeds the generator;
 * twistNext seeds with a default if no seed was set.
 */
package common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Animation;
import main.PuzzleGame;

public final class GameUtils {
	
	public static String version="1.1.0";
	public static int languageIndex = 0;
	public static int defaultLanguage = 0;
	private static Vector lines;
	private static int lineSpacing;
	private static int areaHeight;
	private static int areaWidth;
	private static Font font;
	private static int linesPerPage;
	private static int pageCount;
	/**
	 * Index into lines of the first line of each page; entry 0 stays 0 and the array has room for
	 * 30 page starts.
	 */
	private static int[] pageStarts;
	private static boolean ready;
	
	//Mersenne Twister state
	private static int[] mtState = new int[624];
	/**
	 * 625 marks an unseeded table, and 624 means every entry has been read and the table must be
	 * regenerated.
	 */
	private static int mtIndex = 625;
	private static int[] mag01 = {0, 0x9908b0df};
	public static boolean soundEnabled = true;
	
	public static int screenWidth;
	public static int screenHeight;
	
	public static final void initScreen(Canvas canvas){
		screenHeight = canvas.getHeight();
		screenWidth = canvas.getWidth();
		
		// A fixed seed makes the random sequence the same on every run.
		seedRandom(418);

	}
	
	private static final int computeLinesPerPage(){
		// For example, an area height of 100 with a font height of 12 and spacing 4 gives 100/16 =
		// 6 lines per page.
		return areaHeight/(font.getHeight()+lineSpacing);	
	}


	public static final int wrapText(String s, int areaWidth, int areaHeight, Font f, int lineSpacing) {
		StringBuffer text = new StringBuffer();
		int i;

		GameUtils.areaWidth = areaWidth;
		GameUtils.areaHeight = areaHeight;
		font = f;
		GameUtils.lineSpacing = lineSpacing;

		// While lines is non-null, later calls skip wrapping and return the old page count, even
		// for different text.
		if (lines == null) {
			pageStarts = new int[30];
			lines = new Vector();
			pageCount = 0;
			linesPerPage = computeLinesPerPage();

			for (i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);

				switch (c) {
					case '\n':
						lines.addElement(text.toString());
						text.delete(0, text.length());
						break;

					case '\t':
						// A tab ends the page; the new page starts at the line after the one added
						// here, so that line stays on the old page.
						pageStarts[++pageCount] = lines.size() + 1;
						lines.addElement(text.toString());
						text.delete(0, text.length());
						break;

					default:
						if (font.stringWidth(text.toString()) + font.charWidth(c) > GameUtils.areaWidth) {
							//go back to last space and put the word in the next line
							char cb;
							int counter = 0;
							StringBuffer nextLine = new StringBuffer();

							do {
								counter++;
							} while(((cb = text.charAt(text.length() - counter)) != ' ') && (cb != '.') && (cb != ',') && (cb != '\n') && (cb != '\t') && (cb != ':') && (text.length() - counter > 0));

							// If the break is within the first two characters or no break was
							// found, the whole line is pushed out. For example, with "hello wor"
							// plus 'l', the scan finds the space at index 5, keeps "hello " as the
							// line and carries "wor" forward.
							if (text.length() - counter < 3) {
								counter = 1;
							}

							counter--;
							char nextLineChars[] = new char[text.length() - counter];
							text.getChars(0, text.length() - counter, nextLineChars, 0);
							nextLine.append(nextLineChars);
							lines.addElement(nextLine.toString());
							text.delete(0, text.length() - counter);
						}

						text.append(c);
						break;
				} 

				// Starts a new page once the current page holds linesPerPage lines.
				if (lines.size() - pageStarts[pageCount] >= linesPerPage) {
					pageStarts[++pageCount] = lines.size();
				}
			}

			// Flushes the last partial line, which has no newline after it.
			if (text.length() > 0) {
				lines.addElement(text.toString());
				text.delete(0, text.length());
			}
		}

		ready = true;
		return pageCount;
	}

	public static final void drawPage(Graphics g, int pageToDraw, int x, int y, int textColor, int shadowColor, int anchor) {
		if (!ready) {
			return; 
		}

		int lineCounter;
		int pageStart = pageStarts[pageToDraw];
		int pageEnd = pageStart + linesPerPage;
		int i = 0;

		// Pages before the last end where the next page begins; the last page is capped at the
		// total line count.
		if (pageToDraw < pageCount) {
			pageEnd = pageStarts[pageToDraw + 1];
		} else {
			if (pageEnd > lines.size()) {
				pageEnd = lines.size();
			}
		}
			


		for (lineCounter = pageStart; lineCounter < pageEnd; lineCounter++) {
			int y1 = y + (i * (font.getHeight() + lineSpacing));
			String line = (String)lines.elementAt(lineCounter);
			//the first line of a page uses its own font
			if((lineCounter == pageStart) && PuzzleGame.creditsShown){
				g.setFont(PuzzleGame.fontCounter);
			} else {
				if(PuzzleGame.creditsShown){
					g.setFont(PuzzleGame.fontPlain);
				}
			}
			//draw shadowed text
			drawShadowedString(g, line, x, y1, textColor, shadowColor, anchor);
			i++;
		}
	}

	public static final void clearText() {
		ready = false;
		lines = null;
		font = null;
		pageStarts = null;
	}

	public static final void seedRandom(int s) {
		//fill the Mersenne Twister state from the seed using a linear congruential generator
		int i;

		for (i=0;i < 624;i++) {
			// Each entry joins the high 16 bits of two successive states of the congruential step
			// (multiplier 69069, increment 1); int overflow wraps modulo 2^32.
			mtState[i] = ((s) & 0xFFFF0000);
			s = (69069 * (s) + 1);
			mtState[i] |= (((s) & 0xFFFF0000) >> 16);
			s = (69069 * (s) + 1);
		}
		mtIndex = 624;
	}
 
	private static final int twistNext() {
		int y;
		
		if(mtIndex >= 624){
			if(mtIndex == 625){
				//not seeded yet, use a default seed
				seedRandom(4357);
			}

			int a;
			// Each entry mixes its own top bit with the low 31 bits of the next entry, shifts
			// right, XORs with the entry 327 ahead, then XORs mag01[1] when the mixed value is
			// odd.
			for(a = 0; a < 297; a++){
				y = (mtState[a] & 0x80000000) + (mtState[(a+1)]&0x7fffffff);
				mtState[a] = mtState[(a+327)] ^ (y >>1);
				mtState[a] ^= mag01[y & 1]; 
			}
			// Indices beyond 296 would run past the table with +327, so these entries reach back
			// 297 instead.
			for(; a < 623; a++){
				y = (mtState[a] & 0x80000000) + (mtState[(a+1)] & 0x7fffffff);
				mtState[a] = mtState[(a-297)] ^ (y >> 1);
				mtState[a] ^= mag01[y & 1]; 
			}

			//the last element wraps around to the first
			y = (mtState[a] & 0x80000000) + (mtState[0] & 0x7fffffff);
			mtState[a] = mtState[326] ^ (y >> 1);
			mtState[a] ^= mag01[y & 1];
			mtIndex = 0; // reset the state index
		}

		int tempered;
		//read the array element
		tempered = mtState[mtIndex++];

		//tempering
		tempered ^= (tempered >> 11);
		// The masks are long literals, so the value is widened to long; the compound assignment
		// narrows the result back to int.
		tempered ^= ((tempered << 7) & 2636928640L);
		tempered ^= ((tempered << 15) & 4022730752L);
		tempered ^= (tempered >> 18);

		return tempered;

	}
	
	public static final int nextBounded(int boundary) {
		int r = twistNext();

		// mod keeps the result in 0..boundary-1 even though twistNext can return negative values;
		// a zero boundary throws ArithmeticException.
		return GameUtils.mod(r, boundary);
	}
	
	public static final int mod(int val, int mod){
		// For example, mod(-7, 5) gives -7 % 5 = -2, then (-2 + 5) % 5 = 3.
		return ((val%mod+mod)%mod);
	}
	
	public static final String readString(DataInputStream dis) throws IOException{
		int i, length;
		StringBuffer sb;
		
		//read 4-bytes (int) length
		length = dis.readInt();
		//create final string
		sb = new StringBuffer(length);
		for(i = 0; i < length; i++){
			// Each char is one byte here and in writeString, so only chars 0 to 127 survive a
			// round trip unchanged.
			sb.append( (char) dis.readByte() );
		}
		return sb.toString();
	}
	
	public static final void writeString(DataOutputStream dos, String s) throws IOException{
		byte[] bytes;
		bytes = new byte[s.length()];

		for (int i = 0; i < s.length(); i++) {
		    bytes[i] = (byte)s.charAt(i);
		}
		
		dos.writeInt(bytes.length);
		dos.write(bytes);

	}

	//draws shadowed strings
	public final static void drawShadowedString(Graphics g, String s, int x, int y, int textColor, int shadowColor, int anchor){
		g.setColor(shadowColor);
		// The shadow is drawn first, one pixel down and right, so the text drawn next covers it.
		g.drawString(s, x+1, y+1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	//returns text from languages
	public final static String getText(int index){
		//catch out of range index
		if(languageIndex < 0 || languageIndex >= Texts.texts.length){
			// An out-of-range language is reset to 0 for good; index itself is not checked.
			languageIndex = 0;
		}
		return Texts.texts[languageIndex][index];
	}
	
	public static final AnimatedSprite loadData(final String path){
		AnimatedSprite sp =null;
		try{
			//create a string builder for the image name
			StringBuffer imageName = new StringBuffer();
			//open the data file
			InputStream dataStream = GameUtils.class.getResourceAsStream("/"+path+".dat");
			// Format: a short name length, that many UTF-16 chars, a short frame count, then six
			// shorts per frame.
			DataInputStream dis = new DataInputStream(dataStream);		
		
			short i;
			//read the short containing the number of chars in the file name
			i = dis.readShort();
			//read the file name
			for(short aux = 0; aux < i; aux++){
				imageName.append(dis.readChar());
			}
		
			//read the short containing the number of frames in this AnimatedSprite
			i = dis.readShort();

			short a;
			int frameCounter; 
		
			System.gc();
			// The sprite is created before the frames are read, so a read failure returns a sprite
			// with only some frames defined; failures before this point return null.
			sp = new AnimatedSprite(imageName.toString(), i);

			frameCounter = 0;
			//define the frame coords, note the decreasing "a" counter
			for(a = (short) (i-1); a >= 0; a--){
				sp.defineFrame(dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), frameCounter++);	
			}
		
			//finally close the dis stream
			dis.close();
		} catch (Throwable t){
		}
		return sp;
		
	} 
	
	public static final Animation[] loadAnimations(final String path){
		Animation[] tempAnimations = null;
		Animation tempAnim=null;
		//open the animations file
		InputStream animStream = GameUtils.class.getResourceAsStream("/"+path+".anm");
		// A missing resource gives a null stream, so the first read throws, the catch swallows it,
		// and the method returns null.
		DataInputStream dis = new DataInputStream(animStream);
		
		short i,frameCount,delay,loopFlag;
		int aux;
		
		try{
			//read the number of animations
			i = dis.readShort();
			// Format per animation: frame count, loop flag and delay as shorts, then one short
			// frame index per frame. A failure partway leaves the later array slots null.
			tempAnimations = new Animation[i];
			//read the number of frames, looping flag and delay of this animation
			for(aux = 0; aux < i; aux++){
				frameCount = dis.readShort();
				loopFlag = dis.readShort();
				delay = dis.readShort();
				int[] animFrames = new int[frameCount];
				for(int a = 0; a < frameCount; a++){
						animFrames[a] = dis.readShort();
				}
				tempAnim = new Animation(animFrames, delay);
				tempAnimations[aux] = tempAnim;
				if(loopFlag != 0){
					tempAnim.setLooping(true);
				}
			
			}
		
			dis.close();
		} catch (Throwable t){
		}
		return tempAnimations;
	
	}
}
