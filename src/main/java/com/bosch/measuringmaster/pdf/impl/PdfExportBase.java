/*
 * Provides the shared machinery of the PDF exporters. openDocument binds a PDF, resets the page
 * counter and the write position, and loads the fonts for the app's language; finishDocument
 * closes the document. Bundled TrueType fonts are converted once into the PDF library's font
 * stream format and cached by asset path in a static map that all instances share. The drawing
 * helpers turn drawables, bitmaps and picture files into PNG or JPEG images placed on a page. The
 * note and to-do writers move mCurrentPosition down and start new pages through the page factory
 * when it passes a limit. Several helpers that draw on mPdfPage return early while it is null.
 */
package com.bosch.measuringmaster.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.pdf.util.PdfSizeInfo;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.ui.view.PlanBaseView;
import com.bosch.measuringmaster.utils.FileUtils;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Base of the PDF exporters. It holds the document, the current page and the write position, the
 * page counter, the fonts and colours, and the drawing that several exporters share: picture,
 * thermal and thermo images, note and to-do lists, icons and logos. The export methods of
 * {@link PdfExport} that an exporter does not write leave the document unchanged and return the
 * page index they were given.
 */
public abstract class PdfExportBase implements PdfExport {

	/**
	 * Log tag for the errors that the drawing helpers catch and log instead of throwing.
	 */
	private static final String TAG = "PdfExportBase";

	/** Font name that stands for the bundled Latin font; other names are CJK font names. */
	protected static final String LATIN_FONT = "AdobeMingStd";
	/**
	 * Asset path of the TrueType file that createInputStreat reads; it is also the key of its
	 * converted data in FONT_STREAMS.
	 */
	private static final String LATIN_FONT_ASSET = "DroidFonts/DroidSans.ttf";

	/** Converted font data by asset path, so a font file is converted once per process. */
	private static final Map<String, byte[]> FONT_STREAMS = new HashMap<String, byte[]>();

	// colours
	protected final int[] rgb_Black = {0, 0, 0};
	protected final int[] rgb_White = {255, 255, 255};
	/**
	 * rgb_Blue and rgbPdfTitle hold the same value; the title text and the note diamonds here use
	 * rgb_Blue.
	 */
	protected final int[] rgb_Blue = {0, 73, 134};
	protected final int[] rgbPdfTitle = {0, 73, 134};
	protected final int[] rgb_GreylightColor = {206, 219, 222};
	/**
	 * rgb_GreylightColor (206, 219, 222) is the one used here for the title bands and frames;
	 * rgb_GreyLightColor is a lighter grey.
	 */
	protected final int[] rgb_GreyLightColor = {236, 240, 241};
	protected final int[] rgb_BlueLightColor = {170, 206, 231};
	protected final int[] rgb_GreenTitle = {120, 190, 32};
	protected final int[] rgb_Green = {76, 175, 80};
	protected final int[] rgb_Orange = {255, 152, 0};
	protected final int[] rgb_Red = {229, 57, 53};
	protected final int[] rgb_Grey = {128, 128, 128};

	// document state
	protected Context context;
	/**
	 * Document bound by openDocument, setEnglishPDFFonts or setPDFFonts; setPDFFont and
	 * getCustomPDFImage read it instead of taking a PDF argument.
	 */
	protected PDF mPDF;
	/**
	 * Page the drawing helpers write on; startNotesPage replaces it with each new notes or to-do
	 * page.
	 */
	protected Page mPdfPage;
	/**
	 * Vertical write position in points from the top of the page. openDocument sets it to 0 and
	 * startNotesPage to 70, and the note, to-do and thermal data writers add to it as they draw.
	 */
	protected double mCurrentPosition;
	/**
	 * setPageCounter writes both counters, so pageCounter and mPageCounter stay equal as long as
	 * only that setter changes them; getPageCounter reads pageCounter.
	 */
	protected int pageCounter = PdfExportUtils.INITIAL_PAGE_NUMBER;
	protected int mPageCounter = PdfExportUtils.INITIAL_PAGE_NUMBER;
	protected float mPageWidth;
	protected float mPageHeight;

	// fonts
	protected Font mPdfFontMeasurement;
	protected Font mPdfFontProjectName;
	protected Font mPdfFontModeName;
	protected Font mPdfFontProjectTitle;
	protected Font mPdfFontSizeSixteen;
	protected Font mPdfFontFileHeader;
	/**
	 * Font name picked by fontNameForLocale in openDocument; it equals LATIN_FONT when the bundled
	 * TrueType font is used.
	 */
	protected String setEnglishFont = LATIN_FONT;

	// settings and export choices
	protected AppSettings appSettings;
	protected ExportSettings expSettings;
	protected String mProjectId;
	protected String pathName;
	protected boolean notes;
	protected boolean todos;
	protected boolean materialCalculation;
	protected boolean selfmeasured;
	protected boolean angles;
	protected boolean onlywalls;
	protected boolean areas;
	protected boolean lastVerticalLines;
	protected float scaleRatioWall;

	// models being written
	protected PlanModel plan;
	protected WallModel wall;
	protected CalculatorModel areaCalculator;
	protected PictureModel picPlan;
	protected ThermoModel thermoPlan;
	/** Picture drawn last; drawTemperatureScale writes its temperature range. */
	private PictureModel currentPicture;
	/** Measurements of the thermo model drawn last, with the path of their picture ("" when none). */
	protected Map<ThermoMeasurement, String> measurementList = new LinkedHashMap<ThermoMeasurement, String>();

	// drawing of plan and wall images
	protected RectF rect;
	protected CGSize size;
	protected Path thumbPath = new Path();
	protected Path thumbPathSideOne;
	protected Path thumbPathSideTwo;
	protected Matrix transform;
	/**
	 * Its widthInMM places the sketch box in drawWallSketch; while it is null no sketch is drawn.
	 */
	protected PdfSizeInfo sizeInfo;
	protected Paint paintFill;
	protected Paint paintStroke;
	protected TextPaint paintText;
	protected Typeface boschRegularFont;
	protected Bitmap bitmap;
	/**
	 * Canvas that drawWallSketch draws on; while it is null drawWallSketch returns a size of 0 by
	 * 0.
	 */
	protected Canvas pdfCanvas;
	protected PlanBaseView planView;
	protected int rotation;

	/**
	 * Reads the app and export settings through the settings manager of the current activity. When
	 * no manager is returned, both stay null, and formatValue, numberConvertor and the temperature
	 * unit fall back to defaults (default locale, two decimals, Celsius).
	 */
	public PdfExportBase(Context context) {
		this.context = context;
		this.rect = new RectF();
		Activity activity = MeasuringMasterApp.getActivity();
		ISettingsManager settingsManager = MeasuringMasterApp.getSettingsManager(activity);
		if (settingsManager != null) {
			appSettings = settingsManager.getAppSettings();
			expSettings = settingsManager.getExportSettings();
		}
		// pathName is the logo file in the data directory, set whether or not the file exists;
		// getCustomPDFImage skips a missing file.
		pathName = new File(FileUtils.getDataDir(), "logo.jpeg").getAbsolutePath();
	}

	/**
	 * The counter and the position are reset first, so a reused exporter numbers its pages from
	 * INITIAL_PAGE_NUMBER again. In the Latin branch every font gets its own stream from
	 * createInputStreat, which converts the asset at most once per process and then only wraps the
	 * cached bytes. The CJK branch passes the locale's font name to the library.
	 */
	@Override
	public void openDocument(File file, PDF pdf) throws Exception {
		this.mPDF = pdf;
		setPageCounter(PdfExportUtils.INITIAL_PAGE_NUMBER);
		mCurrentPosition = 0;
		setEnglishFont = fontNameForLocale(context);
		// Both branches also set the project name and mode name fonts, through setEnglishPDFFonts
		// or setPDFFonts.
		if (LATIN_FONT.equals(setEnglishFont)) {
			setEnglishPDFFonts(pdf, setEnglishFont);
			mPdfFontMeasurement = new Font(pdf, createInputStreat(LATIN_FONT_ASSET), true);
			mPdfFontProjectTitle = new Font(pdf, createInputStreat(LATIN_FONT_ASSET), true);
			mPdfFontSizeSixteen = new Font(pdf, createInputStreat(LATIN_FONT_ASSET), true);
			mPdfFontFileHeader = new Font(pdf, createInputStreat(LATIN_FONT_ASSET), true);
		} else {
			setPDFFonts(pdf, setEnglishFont);
			mPdfFontMeasurement = new Font(pdf, setEnglishFont, -1);
			mPdfFontProjectTitle = new Font(pdf, setEnglishFont, -1);
			mPdfFontSizeSixteen = new Font(pdf, setEnglishFont, -1);
			mPdfFontFileHeader = new Font(pdf, setEnglishFont, -1);
		}
		mPdfFontMeasurement.setSize(11.0);
		mPdfFontProjectTitle.setSize(18.0);
		mPdfFontSizeSixteen.setSize(16.0);
		mPdfFontFileHeader.setSize(12.0);
	}

	/**
	 * Errors while closing are logged, not thrown, so the caller's flow goes on. Before
	 * openDocument has bound a document, nothing happens.
	 */
	@Override
	public void finishDocument() {
		try {
			if (mPDF != null) {
				// close writes the cross-reference table and the trailer and closes the file
				mPDF.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to close the PDF document", e);
		}
	}

	/**
	 * The PDF font for the language of the given context: the CJK fonts for Chinese, Japanese and
	 * Korean, else the bundled Latin font.
	 */
	protected static String fontNameForLocale(Context context) {
		// Without a context the JVM default locale decides. Chinese for Taiwan, Hong Kong or Macau
		// gets AdobeMingStd_Light and any other Chinese gets STHeitiSC_Light: zh_TW gives
		// AdobeMingStd_Light, zh_CN gives STHeitiSC_Light, and de_DE gives LATIN_FONT.
		Locale locale = context == null ? Locale.getDefault() : context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if ("zh".equals(language)) {
			String country = locale.getCountry();
			if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
				return Font.AdobeMingStd_Light;
			}
			return Font.STHeitiSC_Light;
		} else if ("ja".equals(language)) {
			return Font.KozMinProVI_Regular;
		} else if ("ko".equals(language)) {
			return Font.AdobeMyungjoStd_Medium;
		}
		return LATIN_FONT;
	}

	public void setPageCounter(int pageCounter) {
		this.pageCounter = pageCounter;
		this.mPageCounter = pageCounter;
	}

	public int getPageCounter() {
		return pageCounter;
	}

	public void setScaleRatioWall(float scaleRatioWall) {
		this.scaleRatioWall = scaleRatioWall;
	}

	/** Loads the bundled Latin font for the project name and mode name fonts. */
	public void setEnglishPDFFonts(PDF pdf, String fontName) throws Exception {
		// Binding the document here as well lets setPDFFont call this method later with mPDF.
		this.mPDF = pdf;
		mPdfFontProjectName = new Font(pdf, createInputStreat(LATIN_FONT_ASSET), true);
		mPdfFontModeName = new Font(pdf, createInputStreat(LATIN_FONT_ASSET), true);
		mPdfFontProjectName.setSize(14.0);
		mPdfFontModeName.setSize(11.0);
	}

	/** Loads the named (CJK) font for the project name and mode name fonts of this document. */
	public void setPDFFont(String fontName) throws Exception {
		// The LATIN_FONT name selects the bundled TrueType file; any other name is passed to the
		// library as the name of a built-in font.
		if (LATIN_FONT.equals(fontName)) {
			setEnglishPDFFonts(mPDF, fontName);
			return;
		}
		mPdfFontProjectName = new Font(mPDF, fontName, -1);
		mPdfFontModeName = new Font(mPDF, fontName, -1);
		mPdfFontProjectName.setSize(14.0);
		mPdfFontModeName.setSize(11.0);
	}

	/**
	 * mPDF is set before setPDFFont runs, because that method reads it.
	 */
	public void setPDFFonts(PDF pdf, String fontName) throws Exception {
		this.mPDF = pdf;
		setPDFFont(fontName);
	}

	/**
	 * Gives the picture the project name font as its thermal header only when it has none yet, so
	 * a header set earlier is kept. Before the fonts are loaded, the picture is left unchanged.
	 */
	public void setFonts(PictureModel picture) {
		if (picture.getThermalHeader() == null && mPdfFontProjectName != null) {
			picture.setThermalHeader(mPdfFontProjectName);
		}
	}

	/**
	 * Same rule as for pictures: an existing header font is kept, and nothing changes before the
	 * fonts are loaded.
	 */
	public void setFonts(ThermoModel thermo) {
		if (thermo.getThermalHeader() == null && mPdfFontProjectName != null) {
			thermo.setThermalHeader(mPdfFontProjectName);
		}
	}

	/**
	 * Opens a bundled font for the PDF library: the TrueType file in the assets is turned into
	 * the library's font stream (metrics, character map and the compressed font file).
	 */
	public InputStream createInputStreat(String assetPath) throws IOException {
		// Lookup, conversion and insert all run under the lock on FONT_STREAMS, so two threads
		// asking for the same asset convert it once. Each call returns a new ByteArrayInputStream
		// over the cached bytes, so every caller can read it to its end.
		byte[] data;
		synchronized (FONT_STREAMS) {
			data = FONT_STREAMS.get(assetPath);
			if (data == null) {
				// The asset stream is closed in finally even when reading fails. A missing asset
				// throws IOException and nothing is cached for it.
				InputStream in = context.getAssets().open(assetPath);
				byte[] ttf;
				try {
					ttf = readAll(in);
				} finally {
					in.close();
				}
				// The font name is the file name without its extension, reduced to ASCII letters,
				// digits and hyphens: DroidFonts/DroidSans.ttf gives DroidSans.
				String name = new File(assetPath).getName();
				int dot = name.lastIndexOf('.');
				if (dot > 0) {
					name = name.substring(0, dot);
				}
				data = toFontStream(name.replaceAll("[^A-Za-z0-9-]", ""), ttf);
				FONT_STREAMS.put(assetPath, data);
			}
		}
		return new ByteArrayInputStream(data);
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1 at the end of the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * Big-endian, as TrueType stores its fields: the bytes 0x01 0x2C give 300.
	 */
	private static int readUInt16(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	/**
	 * The cast to short keeps the sign: the bytes 0xFF 0x9C give -100 rather than 65436.
	 */
	private static int readInt16(byte[] b, int off) {
		return (short) readUInt16(b, off);
	}

	/**
	 * Big-endian 32-bit value; a value with the top bit set comes out negative as an int.
	 */
	private static int readUInt32(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/**
	 * Writes the font stream read by the PDF library from a TrueType font: name, units per em,
	 * bounding box, ascent, descent, first and last character, cap height, underline position and
	 * thickness, the advance width of each glyph, the width of each character, the glyph of each
	 * character, and the deflated font file.
	 */
	private static byte[] toFontStream(String name, byte[] ttf) throws IOException {
		// Table directory: numTables is at offset 4, and each 16-byte record from offset 12 holds
		// the four-character tag and, at +8, the table's offset in the file. If head, hhea, maxp,
		// hmtx or cmap is absent, unboxing the lookup below throws NullPointerException.
		Map<String, Integer> tables = new HashMap<String, Integer>();
		int numTables = readUInt16(ttf, 4);
		for (int i = 0; i < numTables; i++) {
			// Record i starts at 12 + 16·i, so the third record (i = 2) starts at 44 and its
			// offset field is at 52.
			int rec = 12 + i * 16;
			String tag = new String(ttf, rec, 4, "ISO-8859-1");
			tables.put(tag, readUInt32(ttf, rec + 8));
		}
		int head = tables.get("head");
		int hhea = tables.get("hhea");
		int maxp = tables.get("maxp");
		int hmtx = tables.get("hmtx");
		int cmap = tables.get("cmap");

		// Fixed field offsets inside the tables: unitsPerEm at head+18, the bounding box at
		// head+36 to +42, ascent and descent at hhea+4 and +6, the count of long horizontal
		// metrics at hhea+34, and the glyph count at maxp+4.
		int unitsPerEm = readUInt16(ttf, head + 18);
		int xMin = readInt16(ttf, head + 36);
		int yMin = readInt16(ttf, head + 38);
		int xMax = readInt16(ttf, head + 40);
		int yMax = readInt16(ttf, head + 42);
		int ascent = readInt16(ttf, hhea + 4);
		int descent = readInt16(ttf, hhea + 6);
		int numberOfHMetrics = readUInt16(ttf, hhea + 34);
		int numGlyphs = readUInt16(ttf, maxp + 4);

		// Without an OS/2 cap height, the cap height is estimated as 70% of the ascent: an ascent
		// of 1000 gives 700.
		int capHeight = (int) (ascent * 0.7f);
		int firstChar = 32;
		int lastChar = 0xFFFF;
		// OS/2 holds the first and last character index at +64 and +66. Its cap height at +88
		// exists only from table version 2, whose version number is read at offset 0.
		Integer os2 = tables.get("OS/2");
		if (os2 != null) {
			firstChar = readUInt16(ttf, os2 + 64);
			lastChar = readUInt16(ttf, os2 + 66);
			if (readUInt16(ttf, os2) >= 2) {
				capHeight = readInt16(ttf, os2 + 88);
			}
		}
		// These defaults stay unless a post table gives the underline position and thickness at +8
		// and +10.
		int underlinePosition = -100;
		int underlineThickness = 50;
		Integer post = tables.get("post");
		if (post != null) {
			underlinePosition = readInt16(ttf, post + 8);
			underlineThickness = readInt16(ttf, post + 10);
		}

		// hmtx stores numberOfHMetrics 4-byte pairs, whose first two bytes are the advance; glyphs
		// past that count repeat the last advance. With numberOfHMetrics 3 and 5 glyphs, glyphs 3
		// and 4 take the advance of glyph 2.
		int[] advanceWidth = new int[numGlyphs];
		int lastAdvance = 0;
		for (int g = 0; g < numGlyphs; g++) {
			if (g < numberOfHMetrics) {
				lastAdvance = readUInt16(ttf, hmtx + g * 4);
			}
			advanceWidth[g] = lastAdvance;
		}

		// Maps each code point of the basic plane to a glyph id; codes that no segment covers stay
		// 0, the missing glyph.
		int[] unicodeToGID = new int[0x10000];
		int subtable = -1;
		// Takes the first cmap subtable in format 4 from platform 0, or from platform 3 with
		// encoding 1. Without one, every character maps to glyph 0.
		int numSubtables = readUInt16(ttf, cmap + 2);
		for (int i = 0; i < numSubtables; i++) {
			int rec = cmap + 4 + i * 8;
			int platform = readUInt16(ttf, rec);
			int encoding = readUInt16(ttf, rec + 2);
			int offset = cmap + readUInt32(ttf, rec + 4);
			if (readUInt16(ttf, offset) == 4 && (platform == 0 || (platform == 3 && encoding == 1))) {
				subtable = offset;
				break;
			}
		}
		if (subtable >= 0) {
			// Format 4 layout: segCountX2 is at +6 and the endCode array at +14, followed by a
			// 2-byte pad and then the startCode, idDelta and idRangeOffset arrays of segCount
			// entries each. With segCountX2 = 8, segCount is 4 and the arrays start at +14, +24,
			// +32 and +40.
			int segCount = readUInt16(ttf, subtable + 6) / 2;
			int endCodes = subtable + 14;
			int startCodes = endCodes + segCount * 2 + 2;
			int idDeltas = startCodes + segCount * 2;
			int idRangeOffsets = idDeltas + segCount * 2;
			for (int s = 0; s < segCount; s++) {
				int end = readUInt16(ttf, endCodes + s * 2);
				int start = readUInt16(ttf, startCodes + s * 2);
				int delta = readInt16(ttf, idDeltas + s * 2);
				int rangeOffset = readUInt16(ttf, idRangeOffsets + s * 2);
				// The loop stops before code 0xFFFF, so that code always keeps glyph 0.
				for (int c = start; c <= end && c < 0xFFFF; c++) {
					int glyph;
					// With idRangeOffset 0 the glyph is the code plus idDelta modulo 65536: code
					// 65 with delta -29 gives 36. Otherwise the offset counts from the
					// idRangeOffset entry itself into the glyph array, and a non-zero glyph found
					// there also gets the delta added.
					if (rangeOffset == 0) {
						glyph = (c + delta) & 0xFFFF;
					} else {
						int at = idRangeOffsets + s * 2 + rangeOffset + (c - start) * 2;
						glyph = readUInt16(ttf, at);
						if (glyph != 0) {
							glyph = (glyph + delta) & 0xFFFF;
						}
					}
					// Glyph ids beyond the font's glyph count fall back to 0, which keeps the
					// advanceWidth lookup below inside the array.
					unicodeToGID[c] = glyph < numGlyphs ? glyph : 0;
				}
			}
		}
		// An inverted range read from OS/2 is narrowed to the first character alone.
		if (lastChar < firstChar) {
			lastChar = firstChar;
		}
		// Indexed by character from 0 up to lastChar, not from firstChar; each entry is the
		// advance of the character's glyph, so lastChar 0xFFFF gives 65536 entries.
		int[] glyphWidth = new int[lastChar + 1];
		for (int c = 0; c <= lastChar; c++) {
			glyphWidth[c] = advanceWidth[unicodeToGID[c]];
		}

		// The whole TrueType file is deflated for embedding. The loop drains the deflater in 64 KB
		// chunks until it reports finished, and end releases its native memory.
		Deflater deflater = new Deflater();
		deflater.setInput(ttf);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			compressed.write(buffer, 0, n);
		}
		deflater.end();

		// Layout of the stream: a one-byte length and the ISO-8859-1 name, twelve 4-byte integers,
		// three arrays of 2-byte values each preceded by its count, then the uncompressed and the
		// compressed length and the deflated bytes. Any change in order or field width changes
		// what the reader of this stream sees.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] nameBytes = name.getBytes("ISO-8859-1");
		out.writeByte(nameBytes.length);
		out.write(nameBytes);
		out.writeInt(unitsPerEm);
		out.writeInt(xMin);
		out.writeInt(yMin);
		out.writeInt(xMax);
		out.writeInt(yMax);
		out.writeInt(ascent);
		out.writeInt(descent);
		out.writeInt(firstChar);
		out.writeInt(lastChar);
		out.writeInt(capHeight);
		out.writeInt(underlinePosition);
		out.writeInt(underlineThickness);
		out.writeInt(advanceWidth.length);
		for (int w : advanceWidth) {
			// writeShort keeps the low 16 bits, so values up to 65535 survive and are read back as
			// unsigned.
			out.writeShort(w);
		}
		out.writeInt(glyphWidth.length);
		for (int w : glyphWidth) {
			out.writeShort(w);
		}
		out.writeInt(unicodeToGID.length);
		for (int g : unicodeToGID) {
			out.writeShort(g);
		}
		out.writeInt(ttf.length);
		out.writeInt(compressed.size());
		compressed.writeTo(out);
		out.flush();
		return bytes.toByteArray();
	}

	/** Cuts the text to len characters and appends "..." when it is longer. */
	public static String truncate(String s, int len) {
		// null becomes an empty string. truncate("Living room east", 6) gives "Living...", while a
		// text of exactly len characters comes back unchanged.
		if (s == null) {
			return "";
		}
		return s.length() > len ? s.substring(0, len) + "..." : s;
	}

	/** The size of the text in points, measured at the size of the page titles. */
	public Rect calculateBounds(String text) {
		// Measured with an Android Paint at size 16 and its default typeface, not with the PDF
		// font the title is drawn in. A null text gives an empty Rect of width 0.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(16f);
		Rect bounds = new Rect();
		if (text != null) {
			paint.getTextBounds(text, 0, text.length(), bounds);
		}
		return bounds;
	}

	/** Parses a number written in the format of the app's language (or plain). */
	public double numberConvertor(String number) {
		// Blank or null input gives 0. The app locale's format is tried first; if that fails, a
		// plain parse with ',' turned into '.' follows, and any remaining failure gives 0.
		// NumberFormat.parse stops at the first character it can't use, so with a German locale
		// "1.234,5" gives 1234.5 and "12abc" gives 12.
		if (number == null || number.trim().isEmpty()) {
			return 0;
		}
		Locale locale = appSettings != null ? appSettings.getLocale() : Locale.getDefault();
		try {
			return NumberFormat.getInstance(locale).parse(number.trim()).doubleValue();
		} catch (ParseException e) {
			try {
				return Double.parseDouble(number.trim().replace(',', '.'));
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
	}

	/** Formats a value with the decimal places and the language of the app settings. */
	public String formatValue(double value) {
		// With settings, the unit formatter of the app decides the decimals. Without them, the
		// default locale is used with at most two decimals, so 3.14159 gives 3.14 in English.
		if (appSettings != null) {
			return appSettings.getUnitFormatter().format(value);
		}
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		return format.format(value);
	}

	/**
	 * Icons are embedded as PNG, which keeps transparency; pictures as JPEG at quality 85, which
	 * is smaller.
	 */
	private Image imageFromBitmap(PDF pdf, Bitmap bmp, boolean png) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 85, out);
		return new Image(pdf, new ByteArrayInputStream(out.toByteArray()), png ? ImageType.PNG : ImageType.JPG);
	}

	/**
	 * A positive densityDpi loads the drawable for that density, otherwise for the device. A
	 * BitmapDrawable gives its own bitmap. Any other drawable is rendered into a new ARGB bitmap
	 * of its intrinsic size, at least 1 by 1, so drawables without an intrinsic size (-1) still
	 * yield a bitmap.
	 */
	private Bitmap bitmapOfDrawable(int drawableId, int densityDpi) {
		Drawable drawable = densityDpi > 0
				? context.getResources().getDrawableForDensity(drawableId, densityDpi)
				: context.getResources().getDrawable(drawableId);
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bmp;
	}

	/** Draws a drawable with the given height at x, y. */
	public void getMeasurementIconImage(PDF pdf, Page page, double x, double y, int drawableId, float height, Context context, int densityDpi) throws IOException {
		// The scale factor is height over the bitmap's pixel height, so a 48-pixel icon drawn at
		// height 12 is scaled by 0.25. A missing drawable, a zero height or a failure in the
		// library leaves the icon out.
		Bitmap bmp = bitmapOfDrawable(drawableId, densityDpi);
		if (bmp == null || bmp.getHeight() == 0) {
			return;
		}
		try {
			Image image = imageFromBitmap(pdf, bmp, true);
			image.setPosition(x, y);
			image.scaleBy(height / bmp.getHeight());
			image.drawOn(page);
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw icon", e);
		}
	}

	/** Draws a drawable stretched to width by height at x, y. */
	public void getMeasurementIconImageWithoutScale(PDF pdf, Page page, double x, double y, int drawableId, int width, int height) {
		// The bitmap is resampled to width by height pixels before it is embedded, so its aspect
		// ratio is not kept; sizes below 1 become 1.
		Bitmap bmp = bitmapOfDrawable(drawableId, 0);
		if (bmp == null) {
			return;
		}
		try {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, width), Math.max(1, height), true);
			Image image = imageFromBitmap(pdf, scaled, true);
			image.setPosition(x, y);
			image.drawOn(page);
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw icon", e);
		}
	}

	/** Draws a drawable at x, y scaled by scale. */
	public void getPDFImage(Page page, int x, int y, int drawableId, float scale, PDF pdf) {
		// Unlike getCustomPDFImage, it takes the document to embed into as an argument; errors are
		// logged and the image is left out.
		Bitmap bmp = bitmapOfDrawable(drawableId, 0);
		if (bmp == null) {
			return;
		}
		try {
			Image image = imageFromBitmap(pdf, bmp, true);
			image.setPosition(x, y);
			image.scaleBy(scale);
			image.drawOn(page);
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw image", e);
		}
	}

	/** Draws the picture file at path at x, y scaled by scale; nothing when there is no file. */
	public void getCustomPDFImage(Page page, int x, int y, String path, float scale) {
		// Embeds into mPDF, so openDocument must have run first; the picture is embedded as JPEG
		// at quality 85.
		if (path == null || !new File(path).exists()) {
			return;
		}
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null) {
			return;
		}
		try {
			Image image = imageFromBitmap(mPDF, bmp, false);
			image.setPosition(x, y);
			image.scaleBy(scale);
			image.drawOn(page);
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw logo", e);
		}
	}

	/**
	 * Draws the picture file at path fitted into width by height at x, y, keeping its aspect ratio.
	 *
	 * @return the drawn height, 0 when the file can't be read
	 */
	public double drawBgImage(Page page, String path, int x, double y, int width, int height, int quality, PDF pdf) {
		// The smaller of the two ratios is used, so the picture stays inside both limits: a 4000
		// by 3000 photo in a 160 by 90 box scales by 0.03 to 120 by 90, and 90 is returned. The
		// bitmap is resampled before compression, so only the fitted pixels are embedded; quality
		// is clamped to 1 to 100.
		if (path == null || !new File(path).exists()) {
			return 0;
		}
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0) {
			return 0;
		}
		try {
			double scale = Math.min((double) width / bmp.getWidth(), (double) height / bmp.getHeight());
			int w = Math.max(1, (int) (bmp.getWidth() * scale));
			int h = Math.max(1, (int) (bmp.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			scaled.compress(Bitmap.CompressFormat.JPEG, Math.max(1, Math.min(100, quality)), out);
			Image image = new Image(pdf, new ByteArrayInputStream(out.toByteArray()), ImageType.JPG);
			image.setPosition(x, y);
			image.drawOn(page);
			return h;
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw picture", e);
			return 0;
		}
	}

	/** Draws a bitmap fitted into the box x, y, width, height of the current page. */
	protected double drawBitmapInBox(PDF pdf, Bitmap bmp, double x, double y, double width, double height) {
		// Centres the picture horizontally in the box but aligns it to the top, and returns the
		// drawn height. A 1000 by 500 bitmap in a 400 by 400 box scales by 0.4 to 400 by 200, sits
		// at x, and 200 is returned. The full bitmap is embedded and only scaled inside the PDF.
		if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0 || mPdfPage == null) {
			return 0;
		}
		try {
			double scale = Math.min(width / bmp.getWidth(), height / bmp.getHeight());
			Image image = imageFromBitmap(pdf, bmp, false);
			image.setPosition(x + (width - bmp.getWidth() * scale) / 2.0, y);
			image.scaleBy(scale);
			image.drawOn(mPdfPage);
			return bmp.getHeight() * scale;
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw picture", e);
			return 0;
		}
	}

	/** Draws the title band with the name of the picture. */
	protected void drawPictureHeader(PictureModel picture, Context context) {
		// The title says thermal image or picture, depending on the model's flag.
		String title = context.getResources().getString(picture.isThermalPicture() ? R.string.thermal_image : R.string.picture);
		drawHeader(title, picture.getName(), picture.getThermalHeader());
	}

	/** Draws the title band with the name of the thermo measuring. */
	protected void drawThermoHeader(ThermoModel thermo, Context context) {
		drawHeader(context.getResources().getString(R.string.thermo_measuring), thermo.getName(), thermo.getThermalHeader());
	}

	/**
	 * Draws the grey band, the title in blue and the name in black after it. The name's x is the
	 * Android width of the title plus a quarter of it plus 35: a title 80 wide puts the name at 80
	 * + 30 + 20 + 5 = 135. A model without a header font gets the project name font.
	 */
	private void drawHeader(String title, String name, Font font) {
		if (mPdfPage == null) {
			return;
		}
		Font headerFont = font != null ? font : mPdfFontProjectName;
		try {
			PdfExportUtils.drawRectangularBoxTable(20.0, 22.0, 800.0, 35.0, rgb_GreylightColor, mPdfPage);
			PdfExportUtils.drawText(mPdfPage, title + " : ", headerFont, 30.0, 44.0, rgb_Blue);
			Rect bounds = calculateBounds(title + " : ");
			PdfExportUtils.drawText(mPdfPage, truncate(name, 60), headerFont, bounds.width() + 30 + bounds.width() / 4 + 5, 44.0, rgb_Black);
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw header", e);
		}
	}

	/** Draws the picture with its measurements in the left half of the current page. */
	protected void drawGLMPicture(PDF pdf, List<NoteModel> finishedNotes, List<NoteModel> finishedTodos, PictureModel picture, Context context) {
		// Remembers the picture for drawTemperatureScale. The rendered picture image is preferred;
		// when rendering throws or yields null, the raw image file is decoded instead.
		currentPicture = picture;
		Bitmap image = null;
		try {
			image = picture.createPictureThermoImage(context);
		} catch (Exception e) {
			Log.e(TAG, "Unable to render the picture", e);
		}
		if (image == null && picture.getImageFile() != null) {
			image = BitmapFactory.decodeFile(picture.getImageFile().getAbsolutePath());
		}
		drawLeftImage(pdf, image);
	}

	/** Draws the thermal image in the left half of the current page. */
	protected void drawThermalPicture(PDF pdf, List<NoteModel> finishedNotes, List<NoteModel> finishedTodos, PictureModel picture, Context context) {
		// Draws the same way as a plain picture, so it also sets the picture that
		// drawTemperatureScale reads.
		drawGLMPicture(pdf, finishedNotes, finishedTodos, picture, context);
	}

	/**
	 * Draws the thermo picture with its cross hairs in the left half of the current page and
	 * collects its measurements into measurementList.
	 */
	protected void drawGISPicture(PDF pdf, Context context, List<NoteModel> finishedNotes, List<NoteModel> finishedTodos, ThermoModel thermo) {
		// A new map replaces the measurements of the previous thermo model. Its order follows the
		// cross hairs, and a measurement shared by two cross hairs is kept once.
		measurementList = new LinkedHashMap<ThermoMeasurement, String>();
		for (CrossHairModel crossHair : thermo.getAllCrossHairs()) {
			if (crossHair.getThermoMeasurement() != null) {
				measurementList.put(crossHair.getThermoMeasurement(), "");
			}
		}
		Bitmap image = null;
		try {
			image = thermo.createThermoThumbImage(context);
		} catch (Exception e) {
			Log.e(TAG, "Unable to render the thermo picture", e);
		}
		if (image == null && thermo.getPathToPicture() != null) {
			image = BitmapFactory.decodeFile(thermo.getPathToPicture());
		}
		drawLeftImage(pdf, image);
	}

	private void drawLeftImage(PDF pdf, Bitmap image) {
		if (image == null || mPdfPage == null) {
			return;
		}
		// The box spans the left half of the page less 45 points, and the height from the write
		// position down to 60 points above the page bottom; it starts 20 points above
		// mCurrentPosition. On an 842 by 595 page at position 90, that is 376 by 445.
		double width = mPdfPage.getWidth() / 2.0 - 45.0;
		double height = mPdfPage.getHeight() - mCurrentPosition - 60.0;
		drawBitmapInBox(pdf, image, 25.0, mCurrentPosition - 20.0, width, height);
	}

	/** Draws the temperature range of the thermal image below its title band. */
	protected void drawTemperatureScale(Font font, Context context) {
		// drawGLMPicture or drawThermalPicture must run first; otherwise no picture is remembered
		// and nothing is drawn. A true temperature unit setting selects the Fahrenheit label.
		PictureModel picture = currentPicture;
		if (picture == null || mPdfPage == null) {
			return;
		}
		String unit = appSettings != null && appSettings.getTemperatureUnit()
				? context.getString(R.string.unit_degreeF) : context.getString(R.string.unit_degreeC);
		String text = formatValue(picture.getGtcMinTempValueLabel()) + " " + unit + "  -  "
				+ formatValue(picture.getGtcMaxTempValueLabel()) + " " + unit;
		try {
			PdfExportUtils.drawText(mPdfPage, text, font, mPdfPage.getWidth() / 2.0 + 10.0, mCurrentPosition - 10.0, rgb_Black);
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw temperature scale", e);
		}
	}

	/** Draws the minimum, maximum and centre temperatures of the thermal image. */
	protected void drawThermalData(PDF pdf, Font font, boolean continuePage, String fontName, PictureModel picture, Context context) {
		// Nothing is drawn on a continuation page. The three lines are 20 points apart inside a
		// 75-point frame on the right half, and the position ends 85 points lower: from 100 it
		// goes to 120, 140 and 160 for the lines, then 185.
		if (continuePage || mPdfPage == null) {
			return;
		}
		String unit = appSettings != null && appSettings.getTemperatureUnit()
				? context.getString(R.string.unit_degreeF) : context.getString(R.string.unit_degreeC);
		double x = mPdfPage.getWidth() / 2.0 + 10.0;
		try {
			mCurrentPosition += 20.0;
			PdfExportUtils.drawRectangularBox(mPdfPage.getWidth() / 2.0, mCurrentPosition - 15, mPdfPage.getWidth() / 2.0 - 22, 75, rgb_GreylightColor, mPdfPage, false, 1);
			PdfExportUtils.drawText(mPdfPage, "Min : " + formatValue(picture.getGtcMinTempValueLabel()) + " " + unit, font, x, mCurrentPosition + 5, rgb_Black);
			mCurrentPosition += 20.0;
			PdfExportUtils.drawText(mPdfPage, "Max : " + formatValue(picture.getGtcMaxTempValueLabel()) + " " + unit, font, x, mCurrentPosition + 5, rgb_Black);
			mCurrentPosition += 20.0;
			PdfExportUtils.drawText(mPdfPage, context.getString(R.string.surface_temp) + " : " + formatValue(picture.getGtcCenterTempValueLabel()) + " " + unit, font, x, mCurrentPosition + 5, rgb_Black);
			mCurrentPosition += 25.0;
		} catch (Exception e) {
			Log.e(TAG, "Unable to draw thermal data", e);
		}
	}


	/**
	 * Writes one note element or one to-do element in the right half of the current page at the
	 * write position and moves the position below it.
	 */
	protected void writeNotesAndTodosDetails(PDF pdf, NoteModel note, NoteElementModel element, NoteTodoModel todo,
			boolean isNote, int counter, boolean isDone, boolean isThermo, Font font, PDF pdfDocument,
			List<NoteModel> finishedNotes, List<NoteModel> finishedTodos, boolean isThermalPicture,
			ThermoModel thermo, PictureModel picture, Context context, int leftOffset, PlanModel plan,
			WallModel wall, WallSideModel wallSide, String type, Path thumbnailPath, RectF thumbBounds,
			float offset, boolean isDetailsHeader, boolean isDetailsFooter) throws Exception {
		// Text starts 40 points right of the page centre, shifted left by leftOffset and right by
		// offset, and wraps at half the page width less 80 points.
		if (mPdfPage == null) {
			return;
		}
		Font textFont = font != null ? font : mPdfFontMeasurement;
		double x = mPdfPage.getWidth() / 2.0 + 40.0 - leftOffset + offset;
		double width = mPdfPage.getWidth() / 2.0 - 80.0;
		if (isNote && element != null) {
			// The note's title and creation date are written before its first element (index 0),
			// and also for an element the note's list does not contain (index -1).
			if (note.getNoteElements().indexOf(element) <= 0) {
				String title = truncate(note.getName(), 40) + " : " + PdfExportUtils.formatTimestampToDate(context, note.getCreatedDate());
				PdfExportUtils.drawText(mPdfPage, title, textFont, x, mCurrentPosition + 15, rgb_Black);
				mCurrentPosition += 18;
			}
			String text = element.getElementText();
			if (text != null && text.trim().length() > 0) {
				// drawWrappedText returns the base line below its last line; subtracting the
				// 15-point lead it was given lets the next item start right under this text.
				mCurrentPosition = drawWrappedText(text, textFont, x, mCurrentPosition + 15, width) - 15;
			}
			if (element.hasImage() && element.getImageFile() != null) {
				// An attached image is fitted into at most 160 by 90 points, 8 points below the
				// text, and the position moves past it.
				double drawn = drawBgImage(mPdfPage, element.getImageFile().getAbsolutePath(), (int) x, mCurrentPosition + 8, (int) Math.min(width, 160), 90, 85, pdf);
				mCurrentPosition += drawn + 8;
			}
			mCurrentPosition += 8;
		} else if (todo != null) {
			// The done or open icon is a 12-point square; the text sits 18 points to its right in
			// a column narrowed by the same amount.
			int icon = todo.isDone() ? R.drawable.completed_todo : R.drawable.incomplete_todo;
			getMeasurementIconImageWithoutScale(pdf, mPdfPage, x, mCurrentPosition + 20, icon, 12, 12);
			mCurrentPosition = drawWrappedText(todo.getText(), textFont, x + 18, mCurrentPosition + 30, width - 18) - 15;
			mCurrentPosition += 4;
		}
	}

	/**
	 * Draws text in lines of at most width points from y on.
	 *
	 * @return the base line below the last line drawn
	 */
	protected double drawWrappedText(String text, Font font, double x, double y, double width) throws Exception {
		// Splits the text into paragraphs at newlines and into words at single spaces, and adds
		// words to a line while the PDF font's width of the line stays within width. Each line,
		// even one from an empty paragraph, moves y down by the font's body height plus 2: with a
		// body height of 12, two lines from y 100 return 128.
		if (text == null) {
			return y;
		}
		double lineHeight = font.getBodyHeight() + 2.0;
		for (String paragraph : text.split("\n")) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				// Testing line.length() keeps a word that is wider than width on its own line, so
				// no empty line is drawn before it.
				if (line.length() > 0 && font.stringWidth(candidate) > width) {
					PdfExportUtils.drawText(mPdfPage, line.toString(), font, x, y, rgb_Black);
					y += lineHeight;
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			PdfExportUtils.drawText(mPdfPage, line.toString(), font, x, y, rgb_Black);
			y += lineHeight;
		}
		return y;
	}

	/**
	 * Writes the text notes of a plan or a wall on note pages after the current page: each page
	 * has the title band with the name of the plan or wall, and the notes are numbered.
	 *
	 * @return the number of the last page written
	 */
	public int addTextNotePages(PDF pdf, List<NoteModel> notes, Path thumbnailPath, Font font, int pageNumber,
			String type, WallSideModel wallSide, PlanModel plan, boolean textNotes, boolean todoNotes) {
		// The counter is set to pageNumber, each new page takes the next number, and the last
		// number is returned. Without a text note that has text or an image, no page is added and
		// pageNumber comes back. Empty elements are skipped, and a new page starts when the
		// position is past 480 before an element.
		setPageCounter(pageNumber);
		List<NoteModel> textNoteList = new ArrayList<NoteModel>();
		for (NoteModel note : notes) {
			if (note.getNoteType() == NoteType.Text && hasContent(note)) {
				textNoteList.add(note);
			}
		}
		if (textNoteList.isEmpty()) {
			return getPageCounter();
		}
		Font textFont = font != null ? font : mPdfFontMeasurement;
		try {
			startNotesPage(pdf, type, plan, textFont, context.getString(R.string.notes));
			int counter = 0;
			for (NoteModel note : textNoteList) {
				counter++;
				for (NoteElementModel element : note.getNoteElements()) {
					if (!(element.hasImage() || (element.getElementText() != null && element.getElementText().trim().length() > 0))) {
						continue;
					}
					// The check runs before each element, so one long element can reach further
					// down the page it started on.
					if (mCurrentPosition > 480) {
						startNotesPage(pdf, type, plan, textFont, context.getString(R.string.notes));
					}
					// Counters above 9 move the number's x from centre + 16 to centre + 13, to
					// make room for the second digit.
					PdfExportUtils.drawDiamond(rgb_Blue, String.valueOf(counter), mPdfPage.getWidth() / 2.0 + 20, mCurrentPosition + 10,
							mPdfPage.getWidth() / 2.0 + (counter > 9 ? 13 : 16), mCurrentPosition + 15, 13, mPdfPage, 15.0f, false, rgb_White, textFont);
					writeNotesAndTodosDetails(pdf, note, element, null, true, counter, false, false, textFont, pdf,
							null, null, false, null, null, context, 0, plan, wall, wallSide, type, thumbnailPath, null, 0f, textNotes, todoNotes);
				}
				// Ten points of space separate one note from the next.
				mCurrentPosition += 10;
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to write note pages", e);
		}
		return getPageCounter();
	}

	/**
	 * Writes the to-do lists of a plan or a wall on to-do pages after the current page, open
	 * to-dos before done ones.
	 *
	 * @return the number of the last page written
	 */
	public int addTodoNotePages(PDF pdf, List<NoteModel> notes, Path thumbnailPath, Font font, int pageNumber,
			String type, WallSideModel wallSide, PlanModel plan, boolean textNotes, boolean todoNotes) {
		// Counts pages the same way as addTextNotePages. Each to-do note gets a green diamond and
		// a title line, then its items in two passes: pass 0 writes the open ones and pass 1 the
		// done ones, each group in list order.
		setPageCounter(pageNumber);
		List<NoteModel> todoList = new ArrayList<NoteModel>();
		for (NoteModel note : notes) {
			if (note.getNoteType() == NoteType.Todos && hasContent(note)) {
				todoList.add(note);
			}
		}
		if (todoList.isEmpty()) {
			return getPageCounter();
		}
		Font textFont = font != null ? font : mPdfFontMeasurement;
		try {
			startNotesPage(pdf, type, plan, textFont, context.getString(R.string.to_dos));
			int counter = 0;
			for (NoteModel todoNote : todoList) {
				counter++;
				// A to-do note's title needs the position at most 480, and each item at most 500;
				// a page break between items repeats no note title.
				if (mCurrentPosition > 480) {
					startNotesPage(pdf, type, plan, textFont, context.getString(R.string.to_dos));
				}
				PdfExportUtils.drawDiamond(rgb_GreenTitle, String.valueOf(counter), mPdfPage.getWidth() / 2.0 + 20, mCurrentPosition + 9,
						mPdfPage.getWidth() / 2.0 + (counter > 9 ? 13 : 16), mCurrentPosition + 15, 13, mPdfPage, 12.0f, true, rgb_White, textFont);
				PdfExportUtils.drawText(mPdfPage, context.getString(R.string.to_do) + " " + counter + " : " + truncate(todoNote.getName(), 40),
						textFont, mPdfPage.getWidth() / 2.0 + 40, mCurrentPosition + 12, rgb_Black);
				for (int pass = 0; pass < 2; pass++) {
					for (NoteTodoModel todo : todoNote.getTodos()) {
						if (todo.isDone() != (pass == 1)) {
							continue;
						}
						if (mCurrentPosition > 500) {
							startNotesPage(pdf, type, plan, textFont, context.getString(R.string.to_dos));
						}
						writeNotesAndTodosDetails(pdf, todoNote, null, todo, false, counter, todo.isDone(), false, textFont, pdf,
								null, null, false, null, null, context, 0, plan, wall, wallSide, type, thumbnailPath, null, 0f, textNotes, todoNotes);
					}
				}
				mCurrentPosition += 15;
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to write to-do pages", e);
		}
		return getPageCounter();
	}

	/**
	 * A to-do note counts when any item has non-blank text; any other note counts when an element
	 * has an image or non-blank text. A note with null elements counts as empty.
	 */
	private static boolean hasContent(NoteModel note) {
		if (note.getNoteType() == NoteType.Todos) {
			for (NoteTodoModel todo : note.getTodos()) {
				if (todo.getText() != null && todo.getText().trim().length() > 0) {
					return true;
				}
			}
			return false;
		}
		if (note.getNoteElements() != null) {
			for (NoteElementModel element : note.getNoteElements()) {
				if (element.hasImage() || (element.getElementText() != null && element.getElementText().trim().length() > 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Starts a new page for notes or to-dos with its title band and page number. */
	private void startNotesPage(PDF pdf, String type, PlanModel plan, Font font, String title) throws Exception {
		// The page comes from the factory's sketch template. The title band, the footer with the
		// page number and a frame on the right half are drawn on it, and the position is set to
		// 70, just inside the frame's top at 65. The name is the wall's when type is "WALL" and a
		// wall is set, otherwise the plan's, otherwise empty.
		AbstractFactory factory = FactoryProvider.getFactory("PAGE");
		PageProvider provider = factory.createPageTemplate("SKETCH");
		// The counter goes up before the page is made, so the first notes page after page 4 is
		// page 5.
		setPageCounter(getPageCounter() + 1);
		mPdfPage = provider.createSketchPage(getPageCounter(), 70.0, rgb_GreylightColor, font, pdf, "", false);
		String name;
		if ("WALL".equals(type) && wall != null) {
			name = wall.getName();
		} else if (plan != null) {
			name = plan.getName();
		} else {
			name = "";
		}
		Font headerFont = mPdfFontProjectName != null ? mPdfFontProjectName : font;
		PdfExportUtils.drawRectangularBoxTable(20.0, 22.0, 800.0, 35.0, rgb_GreylightColor, mPdfPage);
		PdfExportUtils.drawText(mPdfPage, title + " : ", headerFont, 30.0, 44.0, rgb_Blue);
		Rect bounds = calculateBounds(title + " : ");
		PdfExportUtils.drawText(mPdfPage, truncate(name, 80), headerFont, bounds.width() + 30 + bounds.width() / 4 + 5, 44.0, rgb_Black);
		PdfExportUtils.addFooter(font, getPageCounter(), mPdfPage, rgb_Black);
		PdfExportUtils.drawRectangularBoxTable(mPdfPage.getWidth() / 2.0, 65.0, mPdfPage.getWidth() / 2.0 - 22.0, mPdfPage.getHeight() - 105.0, rgb_GreylightColor, mPdfPage);
		mCurrentPosition = 70.0;
	}

	/**
	 * Draws the outline of the plan with the exported wall as a small sketch in the top right
	 * corner of the wall page (canvas units are millimetres).
	 */
	@Override
	public CGSize drawWallSketch(Path lineWithHoles, Path maskLine, RectF boundBox, ArrayList<NoteModel> noteList, int width,
			WallSideModel wallSide, WallSideModel wallSideLeft, int height, float wallWidthInCM, boolean drawDimensions,
			boolean includeTemperature, boolean exportNotes, ThermoModel model,
			ExportSettings exportSettings, PictureModel mPictureModel, boolean mThermalImageProcessing, float strokeWidth) {
		// Draws on pdfCanvas, not on the PDF page. Without a canvas, a path, size info or a box of
		// positive width and height, it returns a size of 0 by 0. The square's side is twice
		// wallWidthInCM, and it sits 2 units from the top and from the right edge of the sheet
		// width.
		if (pdfCanvas == null || lineWithHoles == null || boundBox == null || boundBox.width() <= 0 || boundBox.height() <= 0
				|| sizeInfo == null) {
			return CGSize.Make(0, 0);
		}
		// The path is moved to the origin, scaled to fit the square and centred in it. A side of
		// 40 and bounds of 200 by 100 give a scale of 0.2, a 40 by 20 sketch placed 10 down, and
		// 40 by 20 returned.
		float boxSize = wallWidthInCM * 2f;
		float scale = Math.min(boxSize / boundBox.width(), boxSize / boundBox.height());
		float left = sizeInfo.widthInMM - boxSize - 2f;
		float top = 2f;
		Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		outline.setStyle(Paint.Style.STROKE);
		outline.setColor(Color.DKGRAY);
		outline.setStrokeWidth(0.3f);
		// save and restore keep the translation and the rotation from reaching later drawing on
		// the shared canvas.
		pdfCanvas.save();
		pdfCanvas.translate(left, top);
		pdfCanvas.drawRect(0, 0, boxSize, boxSize, outline);
		// The sketch turns about the square's centre by the negative of strokeWidth in degrees;
		// the frame, drawn before this call, stays upright.
		pdfCanvas.rotate(-strokeWidth, boxSize / 2f, boxSize / 2f);
		Matrix matrix = new Matrix();
		matrix.setTranslate(-boundBox.left, -boundBox.top);
		matrix.postScale(scale, scale);
		matrix.postTranslate((boxSize - boundBox.width() * scale) / 2f, (boxSize - boundBox.height() * scale) / 2f);
		// Only a copy of the path is transformed, so the caller's lineWithHoles keeps its
		// coordinates.
		Path sketch = new Path(lineWithHoles);
		sketch.transform(matrix);
		outline.setColor(Color.rgb(0, 73, 134));
		pdfCanvas.drawPath(sketch, outline);
		pdfCanvas.restore();
		return CGSize.Make(boundBox.width() * scale, boundBox.height() * scale);
	}

	@Override
	public int addMeasurementList(PDF pdf, Context context, boolean landscape, Font headerFont, String filename, int pageIndex, ProjectModel project) throws Exception {
		return pageIndex;
	}

	@Override
	public int addAreaCalculation(PDF pdf, CalculatorModel project, Context context, boolean landscape, Font headerFont, String filename, int pageIndex) throws Exception {
		return pageIndex;
	}

	@Override
	public int addMaterialCalculator(PDF pdf, ArrayList<String> postProductionLabels, ArrayList<String> postProductionValues,
			Context context, boolean landscape, Font mFont26, String title, int pageIndex, ProjectModel mProject) throws Exception {
		return pageIndex;
	}

	@Override
	public int addPlanPage(PDF pdf, PlanModel plan, Context context, boolean landscape, Font headerFont, String title, int pageNumber,
			boolean exportNotes, boolean includeTemperature) throws Exception {
		return pageNumber;
	}

	@Override
	public int addWallPage(PDF pdf, Context context, boolean landscape, Font headerFont, WallModel wall, WallSideModel wallSide,
			int pageNumber, PlanModel plan, Path wallSketchPath, boolean exportNotes, boolean includeTemperature) throws Exception {
		return pageNumber;
	}

	@Override
	public int addPicturePage(PDF pdf, PictureModel picture, Context context, boolean landscape, Font headerFont, String title,
			int pageIndex, boolean exportNotes, boolean includeTemperature) throws Exception {
		return pageIndex;
	}

	@Override
	public int addThermalImagePage(PDF pdf, PictureModel picture, Context context, boolean landscape, Font headerFont, String title,
			int pageIndex, boolean exportNotes, boolean includeTemperature) throws Exception {
		return pageIndex;
	}

	@Override
	public int addThermoPage(PDF pdf, ThermoModel thermo, Context context, boolean landscape, Font headerFont, String title,
			int pageIndex, boolean exportNotes, boolean includeTemperature) throws Exception {
		return pageIndex;
	}

	@Override
	public void addProjectDetailsPage(PDF pdf, ExportSettings exportSettings, ProjectModel project, String projectId,
			ArrayList<String> planIds, ArrayList<String> wallIds, ArrayList<String> pictureIds, ArrayList<String> quickSketchIds,
			ArrayList<String> thermoIds, ArrayList<String> thermalIds, ArrayList<String> areaCalculatorIds, ArrayList<String> materialPickupIds,
			ArrayList<String> materialCalculatorIds, Boolean noteSelected, Boolean todoSelected, Boolean onlyWallsSelected,
			Boolean areaSelected, Boolean angleSelected, Boolean selfMeasuredSelected, Boolean materialCalcSelected,
			int pageCounter, ArrayList<String> noteIds, ArrayList<String> todoIds, Boolean wallConstruction, Boolean buildingData,
			boolean shouldAddTableOfContent, ArrayList<String> measurementListIds) throws Exception {
	}

	@Override
	public int addNotesAndTodosPages(PDF pdf, List<NoteModel> mNotes, List<NoteModel> mTodos, Context context, boolean isLandscape,
			Font mFont, String string, int pageNumber) {
		return pageNumber;
	}
}
