/*
 * Builds a lazy, one-time table of the standard PDF fonts and looks fonts up in it by exact name.
 * Glyph names are kept as space-separated strings and widths as parallel int arrays. init splits
 * the names and has makeFont pair the i-th name with the i-th width. It then adds the base
 * encoding, flags, ascent, descent, bounding box and the RgxFont at the same index of one shared
 * RgxFontDict. The finished array reaches the static builtinFonts field only after every slot is
 * filled, and getBuiltinFont runs init first, so callers never need to call init themselves.
 */
package com.cylevex.pdf.lib.pdf;

import com.cylevex.pdf.lib.render.RgxFontDict;

import java.util.Arrays;

/**
 * The 14 standard fonts with their metrics in 1/1000 text space units: ascent and descent, font
 * bbox, flags, built-in encoding and the width of each glyph by name. The widths are those of the
 * standard AFM files (the Latin fonts cover the Latin character set of PDF annex D), and each font
 * takes its RgxFont from one shared RgxFontDict (none where the base font's data can't be read).
 */
class BuiltinFontTables {

	/**
	 * Indexed like the standard fonts of RgxFontDict.
	 */
	private static BuiltinFont[] builtinFonts;

	/**
	 * Glyph names of the twelve Courier, Helvetica and Times fonts, one space between names,
	 * sorted in plain string order with uppercase before lowercase. init splits this string, and
	 * the i-th name takes the i-th entry of whichever Latin width array is passed alongside it.
	 * Inserting or removing a name therefore shifts every later width onto the wrong glyph.
	 */
	private static final String latinNames =
		"A AE Aacute Acircumflex Adieresis Agrave Aring Atilde B C Ccedilla D E Eacute "
		+ "Ecircumflex Edieresis Egrave Eth Euro F G H I Iacute Icircumflex Idieresis Igrave J K L "
		+ "Lslash M N Ntilde O OE Oacute Ocircumflex Odieresis Ograve Oslash Otilde P Q R S Scaron "
		+ "T Thorn U Uacute Ucircumflex Udieresis Ugrave V W X Y Yacute Ydieresis Z Zcaron a aacute "
		+ "acircumflex acute adieresis ae agrave ampersand aring asciicircum asciitilde asterisk at "
		+ "atilde b backslash bar braceleft braceright bracketleft bracketright breve brokenbar "
		+ "bullet c caron ccedilla cedilla cent circumflex colon comma copyright currency d dagger "
		+ "daggerdbl degree dieresis divide dollar dotaccent dotlessi e eacute ecircumflex "
		+ "edieresis egrave eight ellipsis emdash endash equal eth exclam exclamdown f fi five fl "
		+ "florin four fraction g germandbls grave greater guillemotleft guillemotright "
		+ "guilsinglleft guilsinglright h hungarumlaut hyphen i iacute icircumflex idieresis igrave "
		+ "j k l less logicalnot lslash m macron minus mu multiply n nine ntilde numbersign o "
		+ "oacute ocircumflex odieresis oe ogonek ograve one onehalf onequarter onesuperior "
		+ "ordfeminine ordmasculine oslash otilde p paragraph parenleft parenright percent period "
		+ "periodcentered perthousand plus plusminus q question questiondown quotedbl quotedblbase "
		+ "quotedblleft quotedblright quoteleft quoteright quotesinglbase quotesingle r registered "
		+ "ring s scaron section semicolon seven six slash space sterling t thorn three "
		+ "threequarters threesuperior tilde trademark two twosuperior u uacute ucircumflex "
		+ "udieresis ugrave underscore v w x y yacute ydieresis yen z zcaron zero";

	/**
	 * Glyph names of the Symbol font, paired by position with symbolWidths. For example, "Alpha"
	 * gets 722 and "Beta" gets 667.
	 */
	private static final String symbolNames =
		"Alpha Beta Chi Delta Epsilon Eta Euro Gamma Ifraktur Iota Kappa Lambda Mu Nu Omega "
		+ "Omicron Phi Pi Psi Rfraktur Rho Sigma Tau Theta Upsilon Upsilon1 Xi Zeta aleph alpha "
		+ "ampersand angle angleleft angleright apple approxequal arrowboth arrowdblboth "
		+ "arrowdbldown arrowdblleft arrowdblright arrowdblup arrowdown arrowhorizex arrowleft "
		+ "arrowright arrowup arrowvertex asteriskmath bar beta braceex braceleft braceleftbt "
		+ "braceleftmid bracelefttp braceright bracerightbt bracerightmid bracerighttp bracketleft "
		+ "bracketleftbt bracketleftex bracketlefttp bracketright bracketrightbt bracketrightex "
		+ "bracketrighttp bullet carriagereturn chi circlemultiply circleplus club colon comma "
		+ "congruent copyrightsans copyrightserif degree delta diamond divide dotmath eight element "
		+ "ellipsis emptyset epsilon equal equivalence eta exclam existential five florin four "
		+ "fraction gamma gradient greater greaterequal heart infinity integral integralbt "
		+ "integralex integraltp intersection iota kappa lambda less lessequal logicaland "
		+ "logicalnot logicalor lozenge minus minute mu multiply nine notelement notequal notsubset "
		+ "nu numbersign omega omega1 omicron one parenleft parenleftbt parenleftex parenlefttp "
		+ "parenright parenrightbt parenrightex parenrighttp partialdiff percent period "
		+ "perpendicular phi phi1 pi plus plusminus product propersubset propersuperset "
		+ "proportional psi question radical radicalex reflexsubset reflexsuperset registersans "
		+ "registerserif rho second semicolon seven sigma sigma1 similar six slash space spade "
		+ "suchthat summation tau therefore theta theta1 three trademarksans trademarkserif two "
		+ "underscore union universal upsilon weierstrass xi zero zeta";

	/**
	 * ZapfDingbats glyph names, sorted as strings rather than numerically, so "a1" is followed by
	 * "a10" and "a100". They pair by position with zapfDingbatsWidths, so "a1" gets 974 and "a10"
	 * gets 692.
	 */
	private static final String zapfDingbatsNames =
		"a1 a10 a100 a101 a102 a103 a104 a105 a106 a107 a108 a109 a11 a110 a111 a112 a117 a118 "
		+ "a119 a12 a120 a121 a122 a123 a124 a125 a126 a127 a128 a129 a13 a130 a131 a132 a133 a134 "
		+ "a135 a136 a137 a138 a139 a14 a140 a141 a142 a143 a144 a145 a146 a147 a148 a149 a15 a150 "
		+ "a151 a152 a153 a154 a155 a156 a157 a158 a159 a16 a160 a161 a162 a163 a164 a165 a166 a167 "
		+ "a168 a169 a17 a170 a171 a172 a173 a174 a175 a176 a177 a178 a179 a18 a180 a181 a182 a183 "
		+ "a184 a185 a186 a187 a188 a189 a19 a190 a191 a192 a193 a194 a195 a196 a197 a198 a199 a2 "
		+ "a20 a200 a201 a202 a203 a204 a205 a206 a21 a22 a23 a24 a25 a26 a27 a28 a29 a3 a30 a31 "
		+ "a32 a33 a34 a35 a36 a37 a38 a39 a4 a40 a41 a42 a43 a44 a45 a46 a47 a48 a49 a5 a50 a51 "
		+ "a52 a53 a54 a55 a56 a57 a58 a59 a6 a60 a61 a62 a63 a64 a65 a66 a67 a68 a69 a7 a70 a71 "
		+ "a72 a73 a74 a75 a76 a77 a78 a79 a8 a81 a82 a83 a84 a85 a86 a87 a88 a89 a9 a90 a91 a92 "
		+ "a93 a94 a95 a96 a97 a98 a99 space";

	/**
	 * Widths for Helvetica and Helvetica-Oblique, parallel to latinNames: "A" 667, "AE" 1000,
	 * "Aacute" 667. The array needs at least one entry per Latin name, or makeFont throws
	 * ArrayIndexOutOfBoundsException. Entries past the last name are never read.
	 */
	private static final int[] helveticaWidths = {
		667, 1000, 667, 667, 667, 667, 667, 667, 667, 722, 722, 722, 667, 667, 667, 667, 667, 722, 556,
		611, 778, 722, 278, 278, 278, 278, 278, 500, 667, 556, 556, 833, 722, 722, 778, 1000, 778, 778,
		778, 778, 778, 778, 667, 778, 722, 667, 667, 611, 667, 722, 722, 722, 722, 722, 667, 944, 667,
		667, 667, 667, 611, 611, 556, 556, 556, 333, 556, 889, 556, 667, 556, 469, 584, 389, 1015, 556,
		556, 278, 260, 334, 334, 278, 278, 333, 260, 350, 500, 333, 500, 333, 556, 333, 278, 278, 737,
		556, 556, 556, 556, 400, 333, 584, 556, 333, 278, 556, 556, 556, 556, 556, 556, 1000, 1000, 556,
		584, 556, 278, 333, 278, 500, 556, 500, 556, 556, 167, 556, 611, 333, 584, 556, 556, 333, 333,
		556, 333, 333, 222, 278, 278, 278, 278, 222, 500, 222, 584, 584, 222, 833, 333, 584, 556, 584,
		556, 556, 556, 556, 556, 556, 556, 556, 944, 333, 556, 556, 834, 834, 333, 370, 365, 611, 556,
		556, 537, 333, 333, 889, 278, 278, 1000, 584, 584, 556, 556, 611, 355, 333, 333, 333, 222, 222,
		222, 191, 333, 737, 333, 500, 500, 556, 278, 556, 556, 278, 278, 556, 278, 556, 556, 834, 333,
		333, 1000, 556, 333, 556, 556, 556, 556, 556, 556, 500, 722, 500, 500, 500, 500, 556, 500, 500,
		556
	};

	/**
	 * Widths shared by Helvetica-Bold and Helvetica-BoldOblique, parallel to latinNames: "A" 722,
	 * "AE" 1000.
	 */
	private static final int[] helveticaBoldWidths = {
		722, 1000, 722, 722, 722, 722, 722, 722, 722, 722, 722, 722, 667, 667, 667, 667, 667, 722, 556,
		611, 778, 722, 278, 278, 278, 278, 278, 556, 722, 611, 611, 833, 722, 722, 778, 1000, 778, 778,
		778, 778, 778, 778, 667, 778, 722, 667, 667, 611, 667, 722, 722, 722, 722, 722, 667, 944, 667,
		667, 667, 667, 611, 611, 556, 556, 556, 333, 556, 889, 556, 722, 556, 584, 584, 389, 975, 556,
		611, 278, 280, 389, 389, 333, 333, 333, 280, 350, 556, 333, 556, 333, 556, 333, 333, 278, 737,
		556, 611, 556, 556, 400, 333, 584, 556, 333, 278, 556, 556, 556, 556, 556, 556, 1000, 1000, 556,
		584, 611, 333, 333, 333, 611, 556, 611, 556, 556, 167, 611, 611, 333, 584, 556, 556, 333, 333,
		611, 333, 333, 278, 278, 278, 278, 278, 278, 556, 278, 584, 584, 278, 889, 333, 584, 611, 584,
		611, 556, 611, 556, 611, 611, 611, 611, 944, 333, 611, 556, 834, 834, 333, 370, 365, 611, 611,
		611, 556, 333, 333, 889, 278, 278, 1000, 584, 584, 611, 611, 611, 474, 500, 500, 500, 278, 278,
		278, 238, 389, 737, 333, 556, 556, 556, 333, 556, 556, 278, 278, 556, 333, 611, 556, 834, 333,
		333, 1000, 556, 333, 611, 611, 611, 611, 611, 556, 556, 778, 556, 556, 556, 556, 556, 500, 500,
		556
	};

	/**
	 * Widths of the Symbol font only, parallel to symbolNames.
	 */
	private static final int[] symbolWidths = {
		722, 667, 722, 612, 611, 722, 750, 603, 686, 333, 722, 686, 889, 722, 768, 722, 763, 768, 795,
		795, 556, 592, 611, 741, 690, 620, 645, 611, 823, 631, 778, 768, 329, 329, 790, 549, 1042, 1042,
		603, 987, 987, 603, 603, 1000, 987, 987, 603, 603, 500, 200, 549, 494, 480, 494, 494, 494, 480,
		494, 494, 494, 333, 384, 384, 384, 333, 384, 384, 384, 460, 658, 549, 768, 768, 753, 278, 250,
		549, 790, 790, 400, 494, 753, 549, 250, 500, 713, 1000, 823, 439, 549, 549, 603, 333, 549, 500,
		500, 500, 167, 411, 713, 549, 549, 753, 713, 274, 686, 686, 686, 768, 329, 549, 549, 549, 549,
		603, 713, 603, 494, 549, 247, 576, 549, 500, 713, 549, 713, 521, 500, 686, 713, 549, 500, 333,
		384, 384, 384, 333, 384, 384, 384, 494, 833, 250, 658, 521, 603, 549, 549, 549, 823, 713, 713,
		713, 686, 444, 549, 500, 713, 713, 790, 790, 549, 411, 278, 500, 603, 439, 549, 500, 278, 250,
		753, 439, 713, 439, 863, 521, 631, 500, 786, 890, 500, 500, 768, 713, 576, 987, 493, 500, 494
	};

	/**
	 * Widths for Times-Bold, parallel to latinNames. For example, "A" (index 0) is 722 and "B"
	 * (index 8) is 667.
	 */
	private static final int[] timesBoldWidths = {
		722, 1000, 722, 722, 722, 722, 722, 722, 667, 722, 722, 722, 667, 667, 667, 667, 667, 722, 500,
		611, 778, 778, 389, 389, 389, 389, 389, 500, 778, 667, 667, 944, 722, 722, 778, 1000, 778, 778,
		778, 778, 778, 778, 611, 778, 722, 556, 556, 667, 611, 722, 722, 722, 722, 722, 722, 1000, 722,
		722, 722, 722, 667, 667, 500, 500, 500, 333, 500, 722, 500, 833, 500, 581, 520, 500, 930, 500,
		556, 278, 220, 394, 394, 333, 333, 333, 220, 350, 444, 333, 444, 333, 500, 333, 333, 250, 747,
		500, 556, 500, 500, 400, 333, 570, 500, 333, 278, 444, 444, 444, 444, 444, 500, 1000, 1000, 500,
		570, 500, 333, 333, 333, 556, 500, 556, 500, 500, 167, 500, 556, 333, 570, 500, 500, 333, 333,
		556, 333, 333, 278, 278, 278, 278, 278, 333, 556, 278, 570, 570, 278, 833, 333, 570, 556, 570,
		556, 500, 556, 500, 500, 500, 500, 500, 722, 333, 500, 500, 750, 750, 300, 300, 330, 500, 500,
		556, 540, 333, 333, 1000, 250, 250, 1000, 570, 570, 556, 500, 500, 555, 500, 500, 500, 333, 333,
		333, 278, 444, 747, 333, 389, 389, 500, 333, 500, 500, 278, 250, 500, 333, 556, 500, 750, 300,
		333, 1000, 500, 300, 556, 556, 556, 556, 556, 500, 500, 722, 500, 500, 500, 500, 500, 444, 444,
		500
	};

	/**
	 * Widths for Times-BoldItalic, parallel to latinNames. "A" is 667 and "AE" is 944.
	 */
	private static final int[] timesBoldItalicWidths = {
		667, 944, 667, 667, 667, 667, 667, 667, 667, 667, 667, 722, 667, 667, 667, 667, 667, 722, 500,
		667, 722, 778, 389, 389, 389, 389, 389, 500, 667, 611, 611, 889, 722, 722, 722, 944, 722, 722,
		722, 722, 722, 722, 611, 722, 667, 556, 556, 611, 611, 722, 722, 722, 722, 722, 667, 889, 667,
		611, 611, 611, 611, 611, 500, 500, 500, 333, 500, 722, 500, 778, 500, 570, 570, 500, 832, 500,
		500, 278, 220, 348, 348, 333, 333, 333, 220, 350, 444, 333, 444, 333, 500, 333, 333, 250, 747,
		500, 500, 500, 500, 400, 333, 570, 500, 333, 278, 444, 444, 444, 444, 444, 500, 1000, 1000, 500,
		570, 500, 389, 389, 333, 556, 500, 556, 500, 500, 167, 500, 500, 333, 570, 500, 500, 333, 333,
		556, 333, 333, 278, 278, 278, 278, 278, 278, 500, 278, 570, 606, 278, 778, 333, 606, 576, 570,
		556, 500, 556, 500, 500, 500, 500, 500, 722, 333, 500, 500, 750, 750, 300, 266, 300, 500, 500,
		500, 500, 333, 333, 833, 250, 250, 1000, 570, 570, 500, 500, 500, 555, 500, 500, 500, 333, 333,
		333, 278, 389, 747, 333, 389, 389, 500, 333, 500, 500, 278, 250, 500, 278, 500, 500, 750, 300,
		333, 1000, 500, 300, 556, 556, 556, 556, 556, 500, 444, 667, 500, 444, 444, 444, 500, 389, 389,
		500
	};

	/**
	 * Widths for Times-Italic, parallel to latinNames. "A" is 611 and "AE" is 889.
	 */
	private static final int[] timesItalicWidths = {
		611, 889, 611, 611, 611, 611, 611, 611, 611, 667, 667, 722, 611, 611, 611, 611, 611, 722, 500,
		611, 722, 722, 333, 333, 333, 333, 333, 444, 667, 556, 556, 833, 667, 667, 722, 944, 722, 722,
		722, 722, 722, 722, 611, 722, 611, 500, 500, 556, 611, 722, 722, 722, 722, 722, 611, 833, 611,
		556, 556, 556, 556, 556, 500, 500, 500, 333, 500, 667, 500, 778, 500, 422, 541, 500, 920, 500,
		500, 278, 275, 400, 400, 389, 389, 333, 275, 350, 444, 333, 444, 333, 500, 333, 333, 250, 760,
		500, 500, 500, 500, 400, 333, 675, 500, 333, 278, 444, 444, 444, 444, 444, 500, 889, 889, 500,
		675, 500, 333, 389, 278, 500, 500, 500, 500, 500, 167, 500, 500, 333, 675, 500, 500, 333, 333,
		500, 333, 333, 278, 278, 278, 278, 278, 278, 444, 278, 675, 675, 278, 722, 333, 675, 500, 675,
		500, 500, 500, 500, 500, 500, 500, 500, 667, 333, 500, 500, 750, 750, 300, 276, 310, 500, 500,
		500, 523, 333, 333, 833, 250, 250, 1000, 675, 675, 500, 500, 500, 420, 556, 556, 556, 333, 333,
		333, 214, 389, 760, 333, 389, 389, 500, 333, 500, 500, 278, 250, 500, 278, 500, 500, 750, 300,
		333, 980, 500, 300, 500, 500, 500, 500, 500, 500, 444, 667, 444, 444, 444, 444, 500, 389, 389,
		500
	};

	/**
	 * Widths for Times-Roman, parallel to latinNames. "A" is 722, "AE" is 889 and "B" is 667.
	 */
	private static final int[] timesRomanWidths = {
		722, 889, 722, 722, 722, 722, 722, 722, 667, 667, 667, 722, 611, 611, 611, 611, 611, 722, 500,
		556, 722, 722, 333, 333, 333, 333, 333, 389, 722, 611, 611, 889, 722, 722, 722, 889, 722, 722,
		722, 722, 722, 722, 556, 722, 667, 556, 556, 611, 556, 722, 722, 722, 722, 722, 722, 944, 722,
		722, 722, 722, 611, 611, 444, 444, 444, 333, 444, 667, 444, 778, 444, 469, 541, 500, 921, 444,
		500, 278, 200, 480, 480, 333, 333, 333, 200, 350, 444, 333, 444, 333, 500, 333, 278, 250, 760,
		500, 500, 500, 500, 400, 333, 564, 500, 333, 278, 444, 444, 444, 444, 444, 500, 1000, 1000, 500,
		564, 500, 333, 333, 333, 556, 500, 556, 500, 500, 167, 500, 500, 333, 564, 500, 500, 333, 333,
		500, 333, 333, 278, 278, 278, 278, 278, 278, 500, 278, 564, 564, 278, 778, 333, 564, 500, 564,
		500, 500, 500, 500, 500, 500, 500, 500, 722, 333, 500, 500, 750, 750, 300, 276, 310, 500, 500,
		500, 453, 333, 333, 833, 250, 250, 1000, 564, 564, 500, 444, 444, 408, 444, 444, 444, 333, 333,
		333, 180, 333, 760, 333, 389, 389, 500, 278, 500, 500, 278, 250, 500, 278, 500, 500, 750, 300,
		333, 980, 500, 300, 500, 500, 500, 500, 500, 500, 500, 722, 500, 500, 500, 500, 500, 444, 444,
		500
	};

	/**
	 * Widths of ZapfDingbats only, parallel to zapfDingbatsNames.
	 */
	private static final int[] zapfDingbatsWidths = {
		974, 692, 668, 732, 544, 544, 910, 911, 667, 760, 760, 626, 960, 694, 595, 776, 690, 791, 790,
		939, 788, 788, 788, 788, 788, 788, 788, 788, 788, 788, 549, 788, 788, 788, 788, 788, 788, 788,
		788, 788, 788, 855, 788, 788, 788, 788, 788, 788, 788, 788, 788, 788, 911, 788, 788, 788, 788,
		788, 788, 788, 788, 788, 788, 933, 894, 838, 924, 1016, 458, 924, 918, 927, 928, 928, 945, 834,
		873, 828, 924, 917, 930, 931, 463, 883, 836, 974, 867, 696, 874, 760, 946, 865, 967, 831, 873,
		927, 755, 970, 918, 748, 836, 771, 888, 748, 771, 888, 867, 961, 846, 696, 874, 974, 762, 759,
		509, 410, 762, 761, 571, 677, 763, 760, 759, 754, 786, 980, 788, 788, 790, 793, 794, 816, 823,
		789, 841, 823, 719, 833, 816, 831, 923, 744, 723, 749, 790, 792, 695, 789, 776, 768, 792, 759,
		707, 708, 682, 701, 826, 815, 494, 789, 789, 707, 687, 696, 689, 786, 787, 713, 791, 552, 785,
		791, 873, 761, 762, 759, 892, 892, 788, 784, 537, 438, 138, 277, 415, 509, 410, 234, 234, 390,
		577, 390, 276, 276, 317, 317, 334, 334, 392, 392, 668, 278
	};

	/**
	 * Builds the tables once; later calls keep them.
	 */
	static synchronized void init() {
		// The check runs while holding the class lock. A caller that waited on a concurrent first
		// init sees the finished table here and returns without building a second one.
		if (builtinFonts != null) {
			return;
		}
		// One dictionary serves every font built in this call. The index given to makeFont selects
		// which of its fonts each BuiltinFont receives.
		RgxFontDict rgxFontDict = new RgxFontDict();
		// The split arrays are local to this call. The one Latin array is handed to all twelve
		// Courier, Helvetica and Times fonts.
		String[] latin = latinNames.split(" ");
		String[] symbol = symbolNames.split(" ");
		String[] zapfDingbats = zapfDingbatsNames.split(" ");
		// Courier is monospaced: every glyph is 600 units wide
		int[] courierWidths = new int[latin.length];
		// Sized to latin.length so makeFont finds one width per Latin name. All four Courier
		// variants receive this same array.
		Arrays.fill(courierWidths, 600);
		// Each slot number is also the index passed to rgxFontDict.getFont, so the two must match
		// RgxFontDict's order. Moving a font to another slot without changing its index argument
		// would attach another font's RgxFont to it.
		BuiltinFont[] fonts = new BuiltinFont[RgxFontDict.numStdFonts];
		// After the flags come ascent, descent and the bbox as llx, lly, urx, ury. For Courier
		// that is ascent 629, descent -157, and a box from (-161, -317) to (761, 933). Flags are
		// combined with bitwise OR; Courier uses only fontFixedWidth.
		fonts[0] = makeFont(rgxFontDict, 0, "Courier", FontEncodingTables.standardEncoding,
				GfxFont.fontFixedWidth,
				629, -157, -161, -317, 761, 933, latin, courierWidths);
		// Courier-Bold ORs fontBold into the fixed-width flag. Its bbox is taller than plain
		// Courier's, reaching lly -393 and ury 1007.
		fonts[1] = makeFont(rgxFontDict, 1, "Courier-Bold", FontEncodingTables.standardEncoding,
				GfxFont.fontFixedWidth | GfxFont.fontBold,
				626, -142, -161, -393, 761, 1007, latin, courierWidths);
		fonts[2] = makeFont(rgxFontDict, 2, "Courier-BoldOblique", FontEncodingTables.standardEncoding,
				GfxFont.fontFixedWidth | GfxFont.fontItalic | GfxFont.fontBold,
				626, -142, -161, -393, 844, 997, latin, courierWidths);
		fonts[3] = makeFont(rgxFontDict, 3, "Courier-Oblique", FontEncodingTables.standardEncoding,
				GfxFont.fontFixedWidth | GfxFont.fontItalic,
				629, -157, -161, -317, 792, 933, latin, courierWidths);
		// Helvetica passes 0 as its flags, so none of the GfxFont flag bits used in this method is
		// set for it.
		fonts[4] = makeFont(rgxFontDict, 4, "Helvetica", FontEncodingTables.standardEncoding,
				0,
				718, -207, -210, -299, 1032, 1075, latin, helveticaWidths);
		fonts[5] = makeFont(rgxFontDict, 5, "Helvetica-Bold", FontEncodingTables.standardEncoding,
				GfxFont.fontBold,
				718, -207, -188, -307, 1069, 1070, latin, helveticaBoldWidths);
		fonts[6] = makeFont(rgxFontDict, 6, "Helvetica-BoldOblique", FontEncodingTables.standardEncoding,
				GfxFont.fontItalic | GfxFont.fontBold,
				718, -207, -144, -309, 1196, 1073, latin, helveticaBoldWidths);
		// Helvetica-Oblique reuses the plain Helvetica widths; only its flags and bbox differ.
		fonts[7] = makeFont(rgxFontDict, 7, "Helvetica-Oblique", FontEncodingTables.standardEncoding,
				GfxFont.fontItalic,
				718, -207, -144, -284, 1154, 1070, latin, helveticaWidths);
		// Symbol is the first font not to use the Latin data. It takes symbolEncoding, the Symbol
		// name list and the fontSymbolic flag.
		fonts[8] = makeFont(rgxFontDict, 8, "Symbol", FontEncodingTables.symbolEncoding,
				GfxFont.fontSymbolic,
				1010, -293, -180, -293, 1090, 1010, symbol, symbolWidths);
		fonts[9] = makeFont(rgxFontDict, 9, "Times-Bold", FontEncodingTables.standardEncoding,
				GfxFont.fontSerif | GfxFont.fontBold,
				676, -205, -168, -341, 1079, 1044, latin, timesBoldWidths);
		fonts[10] = makeFont(rgxFontDict, 10, "Times-BoldItalic", FontEncodingTables.standardEncoding,
				GfxFont.fontSerif | GfxFont.fontItalic | GfxFont.fontBold,
				699, -205, -200, -324, 1154, 972, latin, timesBoldItalicWidths);
		fonts[11] = makeFont(rgxFontDict, 11, "Times-Italic", FontEncodingTables.standardEncoding,
				GfxFont.fontSerif | GfxFont.fontItalic,
				683, -205, -169, -270, 1085, 951, latin, timesItalicWidths);
		fonts[12] = makeFont(rgxFontDict, 12, "Times-Roman", FontEncodingTables.standardEncoding,
				GfxFont.fontSerif,
				683, -217, -168, -281, 1000, 1053, latin, timesRomanWidths);
		// ZapfDingbats, like Symbol, has its own encoding, names and widths and is flagged
		// fontSymbolic. Its bbox runs from (-1, -144) to (981, 819).
		fonts[13] = makeFont(rgxFontDict, 13, "ZapfDingbats", FontEncodingTables.zapfDingbatsEncoding,
				GfxFont.fontSymbolic,
				819, -144, -1, -144, 981, 819, zapfDingbats, zapfDingbatsWidths);
		// The field is assigned only after every slot is built. If any makeFont call throws, for
		// example because a width array is shorter than its name list, the field stays null. The
		// next call then rebuilds the whole table from the start.
		builtinFonts = fonts;
	}

	/**
	 * The standard font with this exact name, or null.
	 */
	static synchronized BuiltinFont getBuiltinFont(String name) {
		// Both methods lock the same class monitor, and Java monitors are reentrant, so calling
		// init while already holding the lock cannot deadlock.
		init();
		// A linear scan over the slots in the order init filled them; the first match is returned.
		for (int i = 0; i < builtinFonts.length; ++i) {
			// String.equals is exact and case-sensitive, so "helvetica" or "Helvetica,Bold"
			// matches nothing. A null name also matches nothing, because equals(null) is false.
			if (builtinFonts[i].name.equals(name)) {
				return builtinFonts[i];
			}
		}
		// Reached for any name outside the table, so callers must handle a null result.
		return null;
	}

	/**
	 * Builds one BuiltinFont from parallel name and width arrays plus the fixed metrics.
	 * defaultBaseEnc is stored as given, and index picks the font's RgxFont.
	 */
	private static BuiltinFont makeFont(RgxFontDict rgxFontDict, int index, String name, String[] defaultBaseEnc, int flags,
			int ascent, int descent, int llx, int lly, int urx, int ury, String[] glyphNames, int[] glyphWidths) {
		// Sized from glyphNames, so every name gets exactly one width object. glyphWidths must be
		// at least that long.
		BuiltinFontWidth[] widths = new BuiltinFontWidth[glyphNames.length];
		for (int i = 0; i < glyphNames.length; ++i) {
			// Pairs entries by position. With latinNames and helveticaWidths, i = 0 yields ("A",
			// 667) and i = 1 yields ("AE", 1000).
			widths[i] = new BuiltinFontWidth(glyphNames[i], glyphWidths[i]);
		}
		// The RgxFont is taken from the shared dictionary by slot index, not by font name.
		return new BuiltinFont(name, defaultBaseEnc, ascent, descent, llx, lly, urx, ury, widths, flags,
				rgxFontDict.getFont(index));
	}

}
