/*
 * Holds one process-wide set of PDF settings and lookup tables, reached through the static obj
 * once init has built it from an optional config file. The constructor first fills in defaults and
 * built-in tables: the Mac Roman reverse map, the glyph-name-to-Unicode entries and six resident
 * Unicode maps. It then reads the config file line by line, so each config command overrides or
 * extends those defaults. parseLine splits each line into tokens and dispatches on the first one
 * to a parse helper, which checks the token count, reports bad input through PDFError.error and
 * otherwise stores the value; include recurses into another file. Callers read settings through
 * synchronized getters, find font, CMap and ToUnicode files through the configured directory
 * lists, and get character maps through small caches that are filled on first request.
 */
package com.cylevex.pdf.lib.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// globalParams
//
// Contains global parameters and cache data for pdf.
//

public class GlobalParams {
  /**
   * Sizes passed to the two CharCodeToUnicodeCache instances that the constructor creates.
   */
  private final static int cidToUnicodeCacheSize = 4;
  private final static int unicodeToUnicodeCacheSize = 4;
  /**
   * PostScript level codes stored in psLevel, numbered 1 to 6, with each Sep code following its
   * plain level; parsePSLevel maps the config words onto them.
   */
  static final int psLevel1 = 1;
  static final int psLevel1Sep = 2;
  static final int psLevel2 = 3;
  static final int psLevel2Sep = 4;
  static final int psLevel3 = 5;
  static final int psLevel3Sep = 6;
  /**
   * End-of-line styles stored in textEOL, chosen by the words unix, dos and mac in parseTextEOL
   * and setTextEOL.
   */
  static final int eolUnix = 1;
  static final int eolDOS = 2;
  static final int eolMac = 3;
  /**
   * The single shared instance stays null until init runs, and each init call replaces it with a
   * new object, so earlier settings and cache contents are dropped.
   */
  public static GlobalParams obj;
  /**
   * Glyph name to Mac Roman code 0..255, built once in the constructor.
   */
  private NameToCharCode macRomanReverseMap;
  private String baseDir;
  private NameToCharCode nameToUnicode;
  /**
   * Collection name to file name, filled by cidToUnicode commands; if a collection is repeated,
   * only its last file is kept.
   */
  private Hashtable<String, String> cidToUnicodes;
  /**
   * Font-name fragment to file name, from unicodeToUnicode commands; getUnicodeToUnicode matches
   * these keys as substrings of a font name.
   */
  private Hashtable<String, String> unicodeToUnicodes;
  /**
   * Built-in maps keyed by their own encoding names; getUnicodeMap2 checks these before the
   * UnicodeMap cache.
   */
  private Hashtable<String, UnicodeMap> residentUnicodeMaps;
  /**
   * Encoding name to map file path from unicodeMap commands, opened on demand by
   * getUnicodeMapFile.
   */
  private Hashtable<String, String> unicodeMaps;
  /**
   * Collection name to the directories that cMapDir commands list for it, kept in config order
   * because findCMapFile returns the first file that opens.
   */
  private Hashtable<String, Vector<String>> cMapDirs;
  /**
   * Directories from toUnicodeDir commands, searched in this order by findToUnicodeFile.
   */
  private Vector<String> toUnicodeDirs;
  private String psFile;
  /**
   * Page size in the same units as the imageable box; both dimensions are -1 after psPaperSize
   * match.
   */
  private int psPaperWidth;
  private int psPaperHeight;
  /**
   * Lower-left and upper-right corners of the imageable area; each paper-size change resets them
   * to 0,0 and the full page.
   */
  private int psImageableLLX;
  private int psImageableLLY;
  private int psImageableURX;
  private int psImageableURY;
  boolean psCrop;
  boolean psExpandSmaller;
  boolean psShrinkLarger;
  boolean psCenter;
  private boolean psDuplex;
  private int psLevel;
  /**
   * psFont entries keyed by PDF font name; a later entry for the same name replaces the earlier
   * one.
   */
  private Hashtable<String, PSFontParam> psFonts;
  /**
   * psNamedFont16 entries are matched by font name and psFont16 entries by collection name, both
   * searched in config order by getPSFont16.
   */
  private Vector<PSFontParam> psNamedFonts16;
  private Vector<PSFontParam> psFonts16;
  private boolean psEmbedType1;
  private boolean psEmbedTrueType;
  private boolean psEmbedCIDPostScript;
  private boolean psEmbedCIDTrueType;
  private boolean psPreload;
  private boolean psOPI;
  private boolean psASCIIHex;
  private String textEncoding;
  private int textEOL;
  private boolean textPageBreaks;
  private boolean textKeepTinyChars;
  /**
   * Directories from fontDir commands; findFontFile tries them in this order.
   */
  private Vector<String> fontDirs;
  private boolean mapNumericCharNames;
  private boolean mapUnknownCharNames;
  private boolean printCommands;
  private boolean errQuiet;
  /**
   * Caches used by getCIDToUnicode, getUnicodeToUnicode, getUnicodeMap and getCMap; they belong to
   * this instance, so a new init starts with new caches.
   */
  private CharCodeToUnicodeCache cidToUnicodeCache;
  private CharCodeToUnicodeCache unicodeToUnicodeCache;
  private UnicodeMapCache unicodeMapCache;
  private CMapCache cMapCache;

  
  // intializing static data from config file 
  static void init(String file) {
    // A null file skips config parsing and leaves only the defaults and built-in tables.
    obj = new GlobalParams(file);
  }

  /**
   * Every default and built-in table is set before the config file is read, so config commands
   * override or extend them; a missing or unreadable file is ignored and the defaults stay in
   * force.
   */
  private GlobalParams(String file) {
    int idx;

    // scan the encoding in reverse because we want the lowest-numbered
    // index for each char name ('space' is encoded twice)
    macRomanReverseMap = new NameToCharCode();
    // Codes with no glyph name hold null in the table and are skipped.
    for (idx = 255; idx >= 0; --idx)
      if (FontEncodingTables.macRomanEncoding[idx] != null)
        macRomanReverseMap.add(FontEncodingTables.macRomanEncoding[idx], idx);

    // baseDir starts empty and is changed only through setBaseDir.
    baseDir = "";
    nameToUnicode = new NameToCharCode();
    cidToUnicodes = new Hashtable<String, String>();
    unicodeToUnicodes = new Hashtable<String, String>();
    residentUnicodeMaps = new Hashtable<String, UnicodeMap>();
    unicodeMaps = new Hashtable<String, String>();
    cMapDirs = new Hashtable<String, Vector<String>>();
    toUnicodeDirs = new Vector<String>();

    // The default page is 612 by 792, the same values setPSPaperSize uses for letter, and the
    // imageable area covers the whole page.
    psPaperWidth = 612;
    psPaperHeight = 792;
    psImageableLLX = 0;
    psImageableLLY = 0;
    psImageableURX = psPaperWidth;
    psImageableURY = psPaperHeight;
    psCrop = true;
    psExpandSmaller = false;
    psShrinkLarger = true;
    psCenter = true;
    psDuplex = false;
    // The default PostScript level is psLevel2, code 3.
    psLevel = psLevel2;
    psFile = null;
    psFonts = new Hashtable<String, PSFontParam>();
    psNamedFonts16 = new Vector<PSFontParam>();
    psFonts16 = new Vector<PSFontParam>();
    psEmbedType1 = true;
    psEmbedTrueType = true;
    psEmbedCIDPostScript = true;
    psEmbedCIDTrueType = true;
    psOPI = false;
    psASCIIHex = false;
    psPreload = false;

    textEncoding = "Latin1";
    textEOL = eolUnix;
    textPageBreaks = true;
    textKeepTinyChars = false;

    fontDirs = new Vector<String>();

    mapNumericCharNames = true;
    mapUnknownCharNames = false;

    printCommands = false;
    errQuiet = true;

    cidToUnicodeCache = new CharCodeToUnicodeCache(cidToUnicodeCacheSize);
    unicodeToUnicodeCache = new CharCodeToUnicodeCache(unicodeToUnicodeCacheSize);
    unicodeMapCache = new UnicodeMapCache();
    cMapCache = new CMapCache();

    // Loads the built-in glyph-name table before the config file is read, so a nameToUnicode
    // command adds to these entries rather than starting from an empty map.
    for (idx = 0; idx < NameToUnicodeTable.tab.length; ++idx)
      nameToUnicode.add(NameToUnicodeTable.tab[idx].name, NameToUnicodeTable.tab[idx].u);

    // Each resident map is registered under the name it reports from getEncodingName, which is the
    // key getResidentUnicodeMap looks up; Latin1 is also the default textEncoding.
    UnicodeMap umap = new TableUnicodeMap(
        "Latin1", false, UnicodeMapTables.latin1UnicodeMapRanges);
    residentUnicodeMaps.put(umap.getEncodingName(), umap);

    umap = new TableUnicodeMap(
        "ASCII7", false, UnicodeMapTables.ascii7UnicodeMapRanges);
    residentUnicodeMaps.put(umap.getEncodingName(), umap);

    umap = new TableUnicodeMap(
        "Symbol", false, UnicodeMapTables.symbolUnicodeMapRanges);
    residentUnicodeMaps.put(umap.getEncodingName(), umap);

    umap = new TableUnicodeMap(
        "ZapfDingbats", false, UnicodeMapTables.zapfDingbatsUnicodeMapRanges);
    residentUnicodeMaps.put(umap.getEncodingName(), umap);

    umap = new UTF8UnicodeMap();
    residentUnicodeMaps.put(umap.getEncodingName(), umap);

    umap = new UCS2UnicodeMap();
    residentUnicodeMaps.put(umap.getEncodingName(), umap);

    RandomAccessFile f = null;
    // parseFile reports its own read errors; a file that cannot be opened is skipped without any
    // message.
    if (file != null) {
      try {
        f = new RandomAccessFile(file, "r");
        parseFile(file, f);
        f.close();
      } catch (FileNotFoundException e) {
        // do nothing
      } catch (IOException e) {
        // do nothing
      }
    }
  }

  /**
   * Feeds each line to parseLine with a 1-based line number, which is used only in error messages.
   * A read failure is reported and ends this file, and the commands already applied stay in
   * effect.
   */
  private void parseFile(String fileName, RandomAccessFile file) {
    String line;
    int line_number;

    line_number = 1;
    try {
      while ((line = file.readLine()) != null) {
        parseLine(line, fileName, line_number);
        ++line_number;
      }
    } catch (IOException f) {
      PDFError.error(-1, f.getMessage());
    }
  }

  /**
   * Splits a line into tokens, then dispatches on the first token. A blank line, or one whose
   * first token starts with #, does nothing.
   */
  void parseLine(String line, String fileName, int line_number) {
    Vector<String> tokens = new Vector<String>();

    // break the line into tokens
    for (int pos = 0; pos < line.length();) {
      // skip leading whitespace
      while (pos < line.length() && Lexer.isSpace(line.charAt(pos)))
        ++pos;
      if (pos == line.length()) {
        break;
      }
      // get a token
      if (line.charAt(pos) == '"' || line.charAt(pos) == '\'') {
        // The quotes are dropped from the token, so the line fontDir "/usr/my fonts" yields the
        // tokens fontDir and /usr/my fonts. With no closing quote the token runs to the end of the
        // line, and pos then passes the end, which stops the loop.
        int endPos = pos + 1;
        while (endPos < line.length() && line.charAt(endPos) != line.charAt(pos))
          ++endPos;
        tokens.add(line.substring(pos + 1, endPos));
        pos = endPos + 1;
      }
      else {
        // An unquoted token ends at the next space character, so a quote inside it is kept as a
        // literal character.
        int endPos = pos + 1;
        while (endPos < line.length() && !Lexer.isSpace(line.charAt(endPos)))
          ++endPos;
        tokens.add(line.substring(pos, endPos));
        pos = endPos;
      }
    }
    // Only a first token beginning with # marks a comment; a # later on the line becomes an
    // ordinary token and counts toward that command's token count.
    if (tokens.size() > 0 && !tokens.elementAt(0).startsWith("#")) {
      String cmd = tokens.elementAt(0);
      // include takes exactly one path, which is resolved against the working directory when it is
      // relative. Its commands are applied at this point, before the rest of the current file.
      if (cmd.equals("include")) {
        if (tokens.size() == 2) {
          String include = tokens.elementAt(1);
          try {
            RandomAccessFile file = new RandomAccessFile(include, "r");
            parseFile(include, file);
            file.close();
          }
          catch (FileNotFoundException e) {
            PDFError.error(-1, "Couldn't find included config file: '" + include
                + "' (" + fileName + ":" + line_number + ")");
          }
          catch (IOException f) {
            PDFError.error(-1, f.getMessage());
          }
        }
        else {
          PDFError.error(-1, "Bad 'include' config file command (" + fileName + ":" +
              line_number + ")");
        }
      }
      else if (cmd.equals("nameToUnicode")) {
        parseNameToUnicode(tokens, fileName, line_number);
      }
      else if (cmd.equals("cidToUnicode")) {
        parseCIDToUnicode(tokens, fileName, line_number);
      }
      else if (cmd.equals("unicodeToUnicode")) {
        parseUnicodeToUnicode(tokens, fileName, line_number);
      }
      else if (cmd.equals("unicodeMap")) {
        parseUnicodeMap(tokens, fileName, line_number);
      }
      else if (cmd.equals("cMapDir")) {
        parseCMapDir(tokens, fileName, line_number);
      }
      else if (cmd.equals("toUnicodeDir")) {
        parseToUnicodeDir(tokens, fileName, line_number);
      }
      else if (cmd.equals("psFile")) {
        parsePSFile(tokens, fileName, line_number);
      }
      else if (cmd.equals("psFont")) {
        parsePSFont(tokens, fileName, line_number);
      }
      else if (cmd.equals("psNamedFont16")) {
        // psNamedFont16 and psFont16 share one parser and differ only in the list they fill and
        // the name used in messages.
        parsePSFont16("psNamedFont16", psNamedFonts16, tokens, fileName, line_number);
      }
      else if (cmd.equals("psFont16")) {
        parsePSFont16("psFont16", psFonts16, tokens, fileName, line_number);
      }
      else if (cmd.equals("psPaperSize")) {
        parsePSPaperSize(tokens, fileName, line_number);
      }
      else if (cmd.equals("psImageableArea")) {
        parsePSImageableArea(tokens, fileName, line_number);
      }
      else if (cmd.equals("psCrop")) {
        // Each yes/no setting passes its current value into parseYesNo and stores the result, so a
        // bad value keeps the old setting.
        psCrop = parseYesNo("psCrop", psCrop, tokens, fileName, line_number);
      }
      else if (cmd.equals("psExpandSmaller")) {
        psExpandSmaller = parseYesNo("psExpandSmaller", psExpandSmaller, tokens, fileName, line_number);
      }
      else if (cmd.equals("psShrinkLarger")) {
        psShrinkLarger = parseYesNo("psShrinkLarger", psShrinkLarger, tokens, fileName, line_number);
      }
      else if (cmd.equals("psCenter")) {
        psCenter = parseYesNo("psCenter", psCenter, tokens, fileName, line_number);
      }
      else if (cmd.equals("psDuplex")) {
        psDuplex = parseYesNo("psDuplex", psDuplex, tokens, fileName, line_number);
      }
      else if (cmd.equals("psLevel")) {
        parsePSLevel(tokens, fileName, line_number);
      }
      else if (cmd.equals("psEmbedType1Fonts")) {
        psEmbedType1 = parseYesNo("psEmbedType1", psEmbedType1, tokens, fileName, line_number);
      }
      else if (cmd.equals("psEmbedTrueTypeFonts")) {
        psEmbedTrueType = parseYesNo("psEmbedTrueType", psEmbedTrueType, tokens,
            fileName, line_number);
      }
      else if (cmd.equals("psEmbedCIDPostScriptFonts")) {
        psEmbedCIDPostScript = parseYesNo("psEmbedCIDPostScript", psEmbedCIDPostScript, tokens,
            fileName, line_number);
      }
      else if (cmd.equals("psEmbedCIDTrueTypeFonts")) {
        psEmbedCIDTrueType = parseYesNo("psEmbedCIDTrueType", psEmbedCIDTrueType, tokens,
            fileName, line_number);
      }
      else if (cmd.equals("psPreload")) {
        psPreload = parseYesNo("psPreload", psPreload, tokens, fileName, line_number);
      }
      else if (cmd.equals("psOPI")) {
        psOPI = parseYesNo("psOPI", psOPI, tokens, fileName, line_number);
      }
      else if (cmd.equals("psASCIIHex")) {
        psASCIIHex = parseYesNo("psASCIIHex", psASCIIHex, tokens, fileName, line_number);
      }
      else if (cmd.equals("textEncoding")) {
        parseTextEncoding(tokens, fileName, line_number);
      }
      else if (cmd.equals("textEOL")) {
        parseTextEOL(tokens, fileName, line_number);
      }
      else if (cmd.equals("textPageBreaks")) {
        textPageBreaks = parseYesNo("textPageBreaks", textPageBreaks, tokens, fileName, line_number);
      }
      else if (cmd.equals("textKeepTinyChars")) {
        textKeepTinyChars = parseYesNo("textKeepTinyChars", textKeepTinyChars, tokens,
            fileName, line_number);
      }
      else if (cmd.equals("fontDir")) {
        parseFontDir(tokens, fileName, line_number);
      }
      else if (cmd.equals("mapNumericCharNames")) {
        mapNumericCharNames = parseYesNo("mapNumericCharNames", mapNumericCharNames, tokens,
            fileName, line_number);
      }
      else if (cmd.equals("mapUnknownCharNames")) {
        mapUnknownCharNames = parseYesNo("mapUnknownCharNames", mapUnknownCharNames, tokens,
            fileName, line_number);
      }
      else if (cmd.equals("printCommands")) {
        printCommands = parseYesNo("printCommands", printCommands, tokens, fileName, line_number);
      }
      else if (cmd.equals("errQuiet")) {
        errQuiet = parseYesNo("errQuiet", errQuiet, tokens, fileName, line_number);
      }
      else if (cmd.equals("fontpath") || cmd.equals("fontmap")) {
        PDFError.error(-1, "Unknown config file command");
      }
      else {
        PDFError.error(-1, "Unknown config file command '" + cmd + "' (" + fileName + ":" +
            line_number + ")");
      }
    }
  }

  private void parseNameToUnicode(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() != 2) {
      PDFError.error(-1,
          "Bad 'nameToUnicode' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    RandomAccessFile f;
    String tok1 = tokens.elementAt(1);
    try {
      f = new RandomAccessFile(tok1, "r");
    } catch (FileNotFoundException e) {
      PDFError.error(-1, "Couldn't open 'nameToUnicode' file '" + tok1 + "'");
      return;
    }
    int line = 1;
    try {
      String buf;
      while ((buf = f.readLine()) != null) {
        StringTokenizer strTok = new StringTokenizer(buf, " \t\r\n");
        if (strTok.countTokens() >= 2) {
          String tok2 = strTok.nextToken();
          String tok3 = strTok.nextToken();
          try {
            int u = Integer.parseInt(tok2, 16);
            nameToUnicode.add(tok3, u);
          } catch (NumberFormatException e) {
            PDFError.error(-1, "Bad line in 'nameToUnicode' file (" + tok1 + ":" + line + ")");
          }
        }
        else {
          PDFError.error(-1, "Bad line in 'nameToUnicode' file (" + tok1 + ":" + line + ")");
        }
        ++line;
      }
      f.close();
    }
    catch (IOException f2) {
      PDFError.error(-1, f2.getMessage());
    }
  }

  /**
   * Only records the collection-to-file mapping; nothing is opened here.
   */
  private void parseCIDToUnicode(Vector<String> tokens, String fileName, int line_number) {
    String collection;
    String fileName2;

    if (tokens.size() != 3) {
      PDFError.error(-1,
          "Bad 'cidToUnicode' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    collection = tokens.elementAt(1);
    fileName2 = tokens.elementAt(2);
    cidToUnicodes.put(collection, fileName2);
  }

  /**
   * Stores the path under the font-name key without checking the file; getUnicodeToUnicode later
   * finds it by substring match.
   */
  private void parseUnicodeToUnicode(Vector<String> tokens, String fileName, int line_number) {
    String fontName;
    String fileName2;

    if (tokens.size() != 3) {
      PDFError.error(-1, "Bad 'unicodeToUnicode' config file command (" + fileName + ":"
          + line_number + ")");
      return;
    }
    fontName = tokens.elementAt(1);
    fileName2 = tokens.elementAt(2);
    unicodeToUnicodes.put(fontName, fileName2);
  }

  /**
   * Records the file for getUnicodeMapFile; a later unicodeMap line for the same encoding replaces
   * this one.
   */
  private void parseUnicodeMap(Vector<String> tokens, String fileName, int line_number) {
    String encodingName;
    String fileName2;

    if (tokens.size() != 3) {
      PDFError.error(-1,
          "Bad 'unicodeMap' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    encodingName = tokens.elementAt(1);
    fileName2 = tokens.elementAt(2);
    unicodeMaps.put(encodingName, fileName2);
  }

  /**
   * Unlike the single-valued maps, repeated cMapDir lines for one collection add up; the list is
   * created by the first line for that collection.
   */
  private void parseCMapDir(Vector<String> tokens, String fileName, int line_number) {
    Vector<String> fileNames;
    String collection;
    String dir;

    if (tokens.size() != 3) {
      PDFError
          .error(-1, "Bad 'cMapDir' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    collection = tokens.elementAt(1);
    dir = tokens.elementAt(2);
    if ((fileNames = (Vector<String>) cMapDirs.get(collection)) == null) {
      cMapDirs.put(collection, fileNames = new Vector<String>());
    }
    fileNames.add(dir);
  }

  private void parseToUnicodeDir(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() != 2) {
      PDFError.error(-1, "Bad 'toUnicodeDir' config file command (" + fileName + ":" +
          line_number + ")");
      return;
    }
    toUnicodeDirs.add((String) (tokens.elementAt(1)));
  }

  /**
   * Accepts either a size name handled by setPSPaperSize or two integers, width then height. Both
   * forms reset the imageable area to the full page.
   */
  private void parsePSPaperSize(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() == 2) {
      if (!setPSPaperSize(tokens.elementAt(1))) {
        PDFError.error(-1, "Bad 'psPaperSize' config file command (" + fileName + ":" +
            line_number + ")");
      }
    }
    else if (tokens.size() == 3) {
      try {
        // Width goes into a local first and height fails before it is assigned, so if either
        // number is bad no field changes; for example, psPaperSize 600 x leaves both dimensions as
        // they were.
        int width = Integer.parseInt(tokens.get(1));
        psPaperHeight = Integer.parseInt(tokens.get(2));
        psPaperWidth = width;
        psImageableLLX = psImageableLLY = 0;
        psImageableURX = psPaperWidth;
        psImageableURY = psPaperHeight;
      } catch (NumberFormatException e) {
        PDFError.error(-1, "Bad 'psPaperSize' config file command (" + fileName + ":" +
            line_number + ")");
      }
    }
    else {
      PDFError.error(-1,
          "Bad 'psPaperSize' config file command (" + fileName + ":" + line_number + ")");
    }
  }

  /**
   * Needs four integers: lower-left x, lower-left y, upper-right x and upper-right y. Because
   * psPaperSize resets this box, a psPaperSize line placed after this one replaces it.
   */
  void parsePSImageableArea(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() != 5) {
      PDFError.error(-1, "Bad 'psImageableArea' config file command (" + fileName + ":" +
          line_number + ")");
      return;
    }
    try {
      psImageableLLX = Integer.parseInt(tokens.elementAt(1));
      psImageableLLY = Integer.parseInt(tokens.elementAt(2));
      psImageableURX = Integer.parseInt(tokens.elementAt(3));
      psImageableURY = Integer.parseInt(tokens.elementAt(4));
    }
    catch (NumberFormatException e) {
      PDFError.error(-1, "Bad 'psImageableArea' config file command (" + fileName + ":" +
          line_number + ")");
    }
  }

  /**
   * Maps the level word to one of the psLevel codes; the words must match exactly as written
   * below, including case.
   */
  private void parsePSLevel(Vector<String> tokens, String fileName, int line_number) {
    String tok;
    if (tokens.size() != 2) {
      PDFError.error(-1,
          "Bad 'psLevel' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    tok = tokens.elementAt(1);
    if (tok.equals("level1")) {
      psLevel = psLevel1;
    }
    else if (tok.equals("level1sep")) {
      psLevel = psLevel1Sep;
    }
    else if (tok.equals("level2")) {
      psLevel = psLevel2;
    }
    else if (tok.equals("level2sep")) {
      psLevel = psLevel2Sep;
    }
    else if (tok.equals("level3")) {
      psLevel = psLevel3;
    }
    else if (tok.equals("level3Sep")) {
      psLevel = psLevel3Sep;
    }
    else {
      PDFError.error(-1,
          "Bad 'psLevel' config file command (" + fileName + ":" + line_number + ")");
    }
  }

  private void parsePSFile(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() != 2) {
      PDFError.error(-1,
          "Bad 'psFile' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    psFile = tokens.elementAt(1);
  }

  /**
   * Stores a PSFontParam with wMode 0 and a null last argument, keyed by the PDF font name in
   * token 1 and carrying token 2.
   */
  private void parsePSFont(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() != 3) {
      PDFError.error(-1,
          "Bad 'psFont' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    PSFontParam param = new PSFontParam((String) (tokens.elementAt(1)), 0, (String) (tokens
        .elementAt(2)), null);
    psFonts.put(param.pdfFontName, param);
  }

  /**
   * Expects a name, a writing mode and two more tokens. The mode must be H (stored as 0) or V
   * (stored as 1), and any other value rejects the line. Entries are appended, so the earliest
   * matching entry wins in getPSFont16.
   */
  private void parsePSFont16(String cmdName, Vector<PSFontParam> fontList, Vector<String> tokens, String fileName,
      int line_number) {
    if (tokens.size() != 5) {
      PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":"
          + line_number + ")");
      return;
    }
    int wMode;
    String tok2 = tokens.elementAt(2);
    if (tok2.equals("H")) {
      wMode = 0;
    }
    else if (tok2.equals("V")) {
      wMode = 1;
    }
    else {
      PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":"
          + line_number + ")");
      return;
    }
    fontList.add(new PSFontParam(tokens.elementAt(1),
        wMode, tokens.elementAt(3), tokens.elementAt(4)));
  }

  /**
   * Stores only the name; whether a map exists for it is found out when getTextEncoding looks it
   * up.
   */
  private void parseTextEncoding(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() != 2) {
      PDFError.error(-1, "Bad 'textEncoding' config file command (" + fileName + ":" +
          line_number + ")");
      return;
    }
    textEncoding = tokens.elementAt(1);
  }

  /**
   * Uses the same word set as setTextEOL, but reports an unknown word instead of returning false.
   */
  private void parseTextEOL(Vector<String> tokens, String fileName, int line_number) {
    String tok;
    if (tokens.size() != 2) {
      PDFError.error(-1,
          "Bad 'textEOL' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    tok = tokens.elementAt(1);
    if (tok.equals("unix")) {
      textEOL = eolUnix;
    }
    else if (tok.equals("dos")) {
      textEOL = eolDOS;
    }
    else if (tok.equals("mac")) {
      textEOL = eolMac;
    }
    else {
      PDFError.error(-1,
          "Bad 'textEOL' config file command (" + fileName + ":" + line_number + ")");
    }
  }

  private void parseFontDir(Vector<String> tokens, String fileName, int line_number) {
    if (tokens.size() != 2) {
      PDFError.error(-1,
          "Bad 'fontDir' config file command (" + fileName + ":" + line_number + ")");
      return;
    }
    fontDirs.add((String) (tokens.elementAt(1)));
  }

  /**
   * Returns the new value, or flag unchanged when the token count is not 2 or the value is
   * anything other than exactly yes or no. Callers assign the result back, so a bad line never
   * changes the setting.
   */
  private boolean parseYesNo(String cmdName, boolean flag, Vector<String> tokens, String fileName, int line_number) {
    String tok;

    if (tokens.size() != 2) {
      PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":"
          + line_number + ")");
      return flag;
    }
    tok = tokens.elementAt(1);
    if (tok.equals("yes")) {
      flag = true;
    }
    else if (tok.equals("no")) {
      flag = false;
    }
    else {
      PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":"
          + line_number + ")");
    }
    return flag;
  }

  // methods return configuations
  
  void setBaseDir(String dir) {
    baseDir = dir;
  }

  /**
   * Returns what macRomanReverseMap.lookup gives for the name; the map was built from the Mac
   * Roman table in the constructor.
   */
  synchronized int getMacRomanCharCode(String charName) {
    return macRomanReverseMap.lookup(charName);
  }

  synchronized String getBaseDir() {
    return baseDir;
  }

  /**
   * Covers the built-in names plus any added by nameToUnicode config files.
   */
  public synchronized int mapNameToUnicode(String charName) {
    return nameToUnicode.lookup(charName);
  }

  /**
   * Finds only the built-in maps registered in the constructor and returns null for any other
   * name; encodingName must not be null, because Hashtable.get throws on a null key.
   */
  synchronized UnicodeMap getResidentUnicodeMap(String encodingName) {
    return (UnicodeMap) residentUnicodeMaps.get(encodingName);
  }

  /**
   * Returns an open file for the configured path, or null when no unicodeMap line names this
   * encoding or the file cannot be opened; the caller must close a returned file.
   */
  synchronized RandomAccessFile getUnicodeMapFile(String encodingName) {
    String fileName;
    RandomAccessFile f;

    if ((fileName = (String) unicodeMaps.get(encodingName)) == null)
      return null;
    try {
      f = new RandomAccessFile(fileName, "r");
    } catch (FileNotFoundException e) {
      return null;
    }
    return f;
  }

  /**
   * Tries each cMapDir directory for this collection in config order and returns the first file
   * named cMapName that opens. Returns null when the collection has no directories or none of them
   * holds the file. A returned file is open and left to the caller to close.
   */
  synchronized RandomAccessFile findCMapFile(String collection, String cMapName) {
    Vector<String> fileNames;
    String dir;
    int i;
    int n;

    if ((fileNames = (Vector<String>) cMapDirs.get(collection)) == null)
      return null;
    for (i = 0, n = fileNames.size(); i < n; ++i) {
      dir = (String) fileNames.elementAt(i);
      String fileName = new File(dir, cMapName).getPath();
      RandomAccessFile f;
      try {
        f = new RandomAccessFile(fileName, "r");
      } catch (FileNotFoundException e) {
        continue;
      }
      return f;
    }
    return null;
  }

  /**
   * Same search as findCMapFile, but over the single toUnicodeDir list; an empty list returns null
   * at once.
   */
  synchronized RandomAccessFile findToUnicodeFile(String name) {
    String dir;
    RandomAccessFile f;
    for (int i = 0; i < toUnicodeDirs.size(); ++i) {
      dir = (String) toUnicodeDirs.elementAt(i);
      String buf = new File(dir, name).getPath();
      try {
        f = new RandomAccessFile(buf, "r");
      }
      catch (FileNotFoundException e) {
        continue;
      }
      return f;
    }
    return null;
  }

  synchronized String getPSFile() {
    return psFile;
  }

  synchronized int getPSPaperWidth() {
    return psPaperWidth;
  }

  synchronized int getPSPaperHeight() {
    return psPaperHeight;
  }

  synchronized int getPSImageableAreaLLX() {
    return psImageableLLX;
  }

  synchronized int getPSImageableAreaLLY() {
    return psImageableLLY;
  }

  synchronized int getPSImageableAreaURX() {
    return psImageableURX;
  }

  synchronized int getPSImageableAreaURY() {
    return psImageableURY;
  }

  synchronized boolean getPSCrop() {
    return psCrop;
  }

  synchronized boolean getPSExpandSmaller() {
    return psExpandSmaller;
  }

  synchronized boolean getPSShrinkLarger() {
    return psShrinkLarger;
  }

  synchronized boolean getPSCenter() {
    return psCenter;
  }

  synchronized boolean getPSDuplex() {
    return psDuplex;
  }

  /**
   * Holds a code from 1 to 6 when set from the config, but any int given to setPSLevel.
   */
  synchronized int getPSLevel() {
    return psLevel;
  }

  /**
   * Returns null when no psFont line named this font.
   */
  synchronized PSFontParam getPSFont(String fontName) {
    return psFonts.get(fontName);
  }

  /**
   * The font name is tried against psNamedFont16 entries first, then the collection against
   * psFont16 entries, and both require the same wMode. For example, a V request for a font listed
   * only with H falls through to the collection search. Passing null for either argument skips its
   * search.
   */
  synchronized PSFontParam getPSFont16(String fontName, String collection, int wMode) {
    if (fontName != null) {
      for (int i = 0; i < psNamedFonts16.size(); ++i) {
        PSFontParam param = psNamedFonts16.elementAt(i);
        if (param.pdfFontName.equals(fontName) && param.wMode == wMode) {
          return param;
        }
      }
    }

    if (collection != null) {
      for (int i = 0; i < psFonts16.size(); ++i) {
        PSFontParam param = psFonts16.elementAt(i);
        if (param.pdfFontName.equals(collection) && param.wMode == wMode) {
          return param;
        }
      }
    }
    return null;
  }

  synchronized boolean getPSEmbedType1() {
    return psEmbedType1;
  }

  synchronized boolean getPSEmbedTrueType() {
    return psEmbedTrueType;
  }

  synchronized boolean getPSEmbedCIDPostScript() {
    return psEmbedCIDPostScript;
  }

  synchronized boolean getPSEmbedCIDTrueType() {
    return psEmbedCIDTrueType;
  }

  synchronized boolean getPSPreload() {
    return psPreload;
  }

  synchronized boolean getPSOPI() {
    return psOPI;
  }

  synchronized boolean getPSASCIIHex() {
    return psASCIIHex;
  }

  synchronized String getTextEncodingName() {
    return textEncoding;
  }

  synchronized int getTextEOL() {
    return textEOL;
  }

  synchronized boolean getTextPageBreaks() {
    return textPageBreaks;
  }

  synchronized boolean getTextKeepTinyChars() {
    return textKeepTinyChars;
  }

  /**
   * Searches the directories in order, trying each extension in order within a directory, and
   * returns the first path that opens for reading. For example, with directories d1 and d2 and
   * extensions .pfa and .pfb, the order is d1/name.pfa, d1/name.pfb, d2/name.pfa, d2/name.pfb.
   * Returns null when nothing opens or no fontDir was configured.
   */
  synchronized String findFontFile(String fontName, String ext[]) {
    String dirName;
    RandomAccessFile file;

    for (int i = 0; i < fontDirs.size(); ++i) {
      dirName = (String) fontDirs.elementAt(i);
      for (int j = 0; j < ext.length; ++j) {
        String buf = new File(dirName, fontName + ext[j]).getPath();
        try {
          file = new RandomAccessFile(buf, "r");
          try {
            // The file is opened only to test it; a close failure is ignored because the path has
            // already proved readable.
            file.close();
          }
          catch (IOException e) {

          }
          return buf;
        }
        catch (FileNotFoundException e) {
        }
      }
    }
    return null;
  }

  synchronized boolean getMapNumericCharNames() {
    return mapNumericCharNames;
  }

  synchronized boolean getMapUnknownCharNames() {
    return mapUnknownCharNames;
  }

  synchronized boolean getPrintCommands() {
    return printCommands;
  }

  synchronized boolean getErrQuiet() {
    return errQuiet;
  }

  // cache management
  synchronized void addToCache(CharCodeToUnicode ctu){
    // Adds a map to the CID cache directly, without going through the built-in table lookup in
    // getCIDToUnicode.
    cidToUnicodeCache.add(ctu);
  
  }
  /**
   * Checks the cache by collection and ref first. On a miss, only the four collection names tested
   * below are built from their built-in tables and cached when a table comes back. Any other
   * collection, including null, yields null.
   */
  synchronized CharCodeToUnicode getCIDToUnicode(String collection, PDFRef ref) {
    CharCodeToUnicode ctu = cidToUnicodeCache.getCharCodeToUnicode(collection, ref);
    if (ctu == null) {
      if (collection != null) {
        if ((ctu = cidToUnicodeCache.getCharCodeToUnicode(collection, ref)) == null) {
          if (collection.equals("Adobe-CNS1")) {
            if ((ctu = (CidToUnicodeTableC1.getCidToUnicodeTable(collection)))!=null)
            	cidToUnicodeCache.add(ctu);
          } else if (collection.equals("Adobe-GB1")) {
            if ((ctu = (CidToUnicodeTableG1.getCidToUnicodeTable(collection)))!=null)
            	cidToUnicodeCache.add(ctu);
          } else if (collection.equals("Adobe-Japan1")) {
            	if ((ctu = (CidToUnicodeTableJ1.getCidToUnicodeTable(collection)))!=null)
            		cidToUnicodeCache.add(ctu);
          }
          else if (collection.equals("Adobe-Korea1")) { 
            if ((ctu = (CidToUnicodeTableK1.getCidToUnicodeTable(collection)))!=null)
            	cidToUnicodeCache.add(ctu);
          }
        }
      }
    }
    return ctu;
  }

  /**
   * Takes the first unicodeToUnicode key found anywhere in fontName, in Hashtable enumeration
   * order, so when several keys match the choice does not follow config order; for example, key
   * Arial matches fontName Arial-Bold. The chosen file is then looked up in the cache, or parsed
   * and cached on a miss. fontName must be non-null whenever any key exists.
   */
  synchronized CharCodeToUnicode getUnicodeToUnicode(String fontName) {
    String bestName = null;
    Enumeration<String> e = unicodeToUnicodes.keys();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      if (fontName.indexOf(name) >= 0) {
        bestName = unicodeToUnicodes.get(name);
        break;
      }
    }
    CharCodeToUnicode ctu = null;
    if (bestName != null) {
      if ((ctu = unicodeToUnicodeCache.getCharCodeToUnicode(bestName,null))==null){
    	  if ((ctu = CharCodeToUnicode.parseUnicodeToUnicode(bestName))!=null)
          unicodeToUnicodeCache.add(ctu);
      }
    }
    return ctu;
  }

  synchronized UnicodeMap getUnicodeMap(String encodingName) {
    return getUnicodeMap2(encodingName);
  }

  /**
   * Not synchronized itself, because both callers already hold this object's lock. A resident map
   * takes precedence over unicodeMapCache for the same name.
   */
  private UnicodeMap getUnicodeMap2(String encodingName) {
    UnicodeMap um;
    if ((um = getResidentUnicodeMap(encodingName))==null)
      	um = unicodeMapCache.getUnicodeMap(encodingName);
    return um;
  }

  /**
   * Delegates to cMapCache while holding this object's lock.
   */
  synchronized CMap getCMap(String collection, String cMapName) {
    return cMapCache.getCMap(collection, cMapName);
  }

  /**
   * Resolves the current textEncoding name, Latin1 by default, through the same
   * resident-then-cache path as getUnicodeMap.
   */
  synchronized UnicodeMap getTextEncoding() {
    return getUnicodeMap2(textEncoding);
  }

  // parameter modification
  
  synchronized void setPSFile(String file) {
    psFile = file;
  }

  /**
   * Known names set fixed sizes, for example 595 by 842 for A4, while match sets both dimensions
   * to -1. Any known name resets the imageable box to run from 0,0 to the new size, so match
   * leaves it at 0,0 to -1,-1. An unknown name returns false and changes nothing.
   */
  synchronized boolean setPSPaperSize(String size) {
    if (size.equals("match")) {
      psPaperWidth = psPaperHeight = -1;
    }
    else if (size.equals("letter")) {
      psPaperWidth = 612;
      psPaperHeight = 792;
    }
    else if (size.equals("legal")) {
      psPaperWidth = 612;
      psPaperHeight = 1008;
    }
    else if (size.equals("A4")) {
      psPaperWidth = 595;
      psPaperHeight = 842;
    }
    else if (size.equals("A3")) {
      psPaperWidth = 842;
      psPaperHeight = 1190;
    }
    else {
      return false;
    }
    psImageableLLX = psImageableLLY = 0;
    psImageableURX = psPaperWidth;
    psImageableURY = psPaperHeight;
    return true;
  }

  /**
   * Changing only the width resets only the horizontal imageable bounds and keeps the vertical
   * ones.
   */
  synchronized void setPSPaperWidth(int width) {
    psPaperWidth = width;
    psImageableLLX = 0;
    psImageableURX = psPaperWidth;
  }

  /**
   * Mirrors setPSPaperWidth for the vertical bounds.
   */
  synchronized void setPSPaperHeight(int height) {
    psPaperHeight = height;
    psImageableLLY = 0;
    psImageableURY = psPaperHeight;
  }

  /**
   * Sets the box as given, with no check against the page size or the order of the corners.
   */
  synchronized void setPSImageableArea(int llx, int lly, int urx, int ury) {
    psImageableLLX = llx;
    psImageableLLY = lly;
    psImageableURX = urx;
    psImageableURY = ury;
  }

  synchronized void setPSCrop(boolean crop) {
    psCrop = crop;
  }

  synchronized void setPSExpandSmaller(boolean expand) {
    psExpandSmaller = expand;
  }

  synchronized void setPSShrinkLarger(boolean shrink) {
    psShrinkLarger = shrink;
  }

  synchronized void setPSCenter(boolean center) {
    psCenter = center;
  }

  synchronized void setPSDuplex(boolean duplex) {
    psDuplex = duplex;
  }

  /**
   * Takes one of the psLevel codes; the value is not range-checked.
   */
  synchronized void setPSLevel(int level) {
    psLevel = level;
  }

  synchronized void setPSEmbedType1(boolean embed) {
    psEmbedType1 = embed;
  }

  synchronized void setPSEmbedTrueType(boolean embed) {
    psEmbedTrueType = embed;
  }

  synchronized void setPSEmbedCIDPostScript(boolean embed) {
    psEmbedCIDPostScript = embed;
  }

  synchronized void setPSEmbedCIDTrueType(boolean embed) {
    psEmbedCIDTrueType = embed;
  }

  synchronized void setPSPreload(boolean preload) {
    psPreload = preload;
  }

  synchronized void setPSOPI(boolean opi) {
    psOPI = opi;
  }

  synchronized void setPSASCIIHex(boolean ah) {
    psASCIIHex = ah;
  }

  /**
   * The name is not checked here; it is resolved only when getTextEncoding runs.
   */
  synchronized void setTextEncoding(String encodingName) {
    textEncoding = encodingName;
  }

  /**
   * Returns false for any word other than unix, dos or mac, and leaves textEOL unchanged in that
   * case.
   */
  synchronized boolean setTextEOL(String s) {
    if (s.equals("unix")) {
      textEOL = eolUnix;
    }
    else if (s.equals("dos")) {
      textEOL = eolDOS;
    }
    else if (s.equals("mac")) {
      textEOL = eolMac;
    }
    else {
      return false;
    }
    return true;
  }

  synchronized void setTextPageBreaks(boolean pageBreaks) {
    textPageBreaks = pageBreaks;
  }

  synchronized void setTextKeepTinyChars(boolean keep) {
    textKeepTinyChars = keep;
  }

  synchronized void setMapNumericCharNames(boolean map) {
    mapNumericCharNames = map;
  }

  synchronized void setMapUnknownCharNames(boolean map) {
    mapUnknownCharNames = map;
  }

  synchronized void setPrintCommands(boolean printCommandsA) {
    printCommands = printCommandsA;
  }

  synchronized void setErrQuiet(boolean errQuietA) {
    errQuiet = errQuietA;
  }

}
