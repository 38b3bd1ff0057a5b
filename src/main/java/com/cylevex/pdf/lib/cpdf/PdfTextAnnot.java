/*
 * Draws and saves a sticky-note text annotation whose icon always has the same shape and size. The
 * icon's shape is stored twice: as tables of path operators and points, and as PDF content-stream
 * text. createRenderObjs turns the tables into on-screen path objects. writeSubObject and
 * createAppearanceStream write the same shape into the PDF, using the annotation's color. The
 * static stickyAppearances table, keyed by color, is shared by every instance. It records which
 * appearance stream to reuse for a color. The constructor that reads from a PDF and writeSubObject
 * add entries to it, and resetStickyNoteAppearances removes the user-written ones.
 */
package com.cylevex.pdf.lib.cpdf;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cylevex.pdf.lib.app.Utils;
import com.cylevex.pdf.lib.pdf.CpdfRender;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFString;
import com.cylevex.pdf.lib.render.PathObj;
import com.cylevex.pdf.lib.render.RenderObj;
import com.cylevex.pdf.lib.render.XYPoint;
import com.cylevex.pdf.lib.render.XYRect;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PdfTextAnnot extends PdfMarkupAnnot {

    /**
     * Operator codes read by createPath: MOVE_TO and LINE_TO each use one point, and CURVE_TO uses
     * three.
     */
    protected static final int MOVE_TO = 1;

    protected static final int LINE_TO = 2;

    protected static final int CURVE_TO = 3;

    /**
     * Icon size in user units. Multiplied by 125 / 30.0 and rounded, it gives the device size: 20
     * gives 83 and 18 gives 75. Multiplied by 100, it gives the scaled user size: 2000 by 1800.
     */
    private static final int TEXT_ANNOT_WIDTH = 20;

    private static final int TEXT_ANNOT_HEIGHT = 18;

    /**
     * These operators need 20 points, which is exactly the 40 floats in pointsBackground; the
     * count must match or createPath indexes past the end.
     */
    protected static final int opsBackground[] = { MOVE_TO, CURVE_TO, LINE_TO,
	    LINE_TO, LINE_TO, LINE_TO, CURVE_TO, LINE_TO, CURVE_TO, LINE_TO,
	    CURVE_TO, LINE_TO
    };

    /**
     * Needs 15 points (30 floats). Each pointsLine array holds one rounded bar.
     */
    protected static final int opsLines[] = { MOVE_TO, CURVE_TO, CURVE_TO,
	    LINE_TO, CURVE_TO, CURVE_TO, LINE_TO
    };

    /**
     * The speech-bubble outline, as x, y pairs with y pointing up inside an 18-unit-high box. It
     * is the same path as the first block of the appearance stream below.
     */
    protected static final float pointsBackground[] = { 19.62f, 7.52f,
	    19.62f, 5.72f, 18.12f, 4.26f, 16.28f, 4.26f, 9.07f, 4.25f, 4.93f,
	    0.32f, 6.03f, 4.26f, 3.7f, 4.26f, 1.86f, 4.26f, 0.36f, 5.72f,
	    0.36f, 7.52f, 0.36f, 14.37f, 0.36f, 16.17f, 1.86f, 17.63f, 3.7f,
	    17.63f, 16.28f, 17.63f, 18.12f, 17.63f, 19.62f, 16.17f, 19.62f,
	    14.37f, 19.62f, 7.52f };

    protected static final float pointsLine1[] = { 3.87f, 14.41f, 3.7f,
	    14.41f, 3.57f, 14.28f, 3.57f, 14.11f, 3.57f, 13.95f, 3.7f, 13.81f,
	    3.87f, 13.81f, 16.1f, 13.81f, 16.27f, 13.81f, 16.41f, 13.95f,
	    16.41f, 14.11f, 16.41f, 14.28f, 16.27f, 14.41f, 16.1f, 14.41f,
	    3.87f, 14.41f };

    protected static final float pointsLine2[] = { 3.87f, 11.23f, 3.7f,
	    11.23f, 3.57f, 11.1f, 3.57f, 10.93f, 3.57f, 10.76f, 3.70f, 10.63f,
	    3.87f, 10.63f, 16.1f, 10.63f, 16.27f, 10.63f, 16.41f, 10.76f,
	    16.41f, 10.93f, 16.41f, 11.1f, 16.27f, 11.23f, 16.1f, 11.23f,
	    3.87f, 11.23f };

    protected static final float pointsLine3[] = { 3.87f, 8.05f, 3.7f,
	    8.05f, 3.57f, 7.91f, 3.57f, 7.75f, 3.57f, 7.58f, 3.70f, 7.45f,
	    3.87f, 7.45f, 12.84f, 7.45f, 13.01f, 7.45f, 13.15f, 7.58f, 13.15f,
	    7.75f, 13.15f, 7.91f, 13.01f, 8.05f, 12.84f, 8.05f, 3.87f, 8.05f };

    /**
     * PDF content stream for the icon. The outline is filled with the color that replaces %1 and
     * is stroked in black; then the three bars are filled in black.
     */
    protected static String STICKY_NOTE_APPEARANCE_STREAM = "0 G\n"
	    + "%1 rg\n"
	    + "0 i\n"
	    + "0.60 w\n"
	    + "4 M\n"
	    + "1 j\n"
	    + "0 J\n"
	    + "[] 0 d\n"
	    + "19.62 7.52 m\n"
	    + "19.62 5.72 18.12 4.26 16.28 4.26 c\n"
	    + "9.07 4.25 l\n"
	    + "4.93 0.32 l\n"
	    + "6.03 4.26 l\n"
	    + "3.70 4.26 l\n"
	    + "1.86 4.26 0.36 5.72 0.36 7.52 c\n"
	    + "0.36 14.37 l\n"
	    + "0.36 16.17 1.86 17.63 3.70 17.63 c\n"
	    + "16.28 17.63 l\n"
	    + "18.12 17.63 19.62 16.17 19.62 14.37 c\n"
	    + "19.62 7.52 l\n"
	    + "h\n"
	    + "B\n"
	    + "0 g\n"
	    + "3.87 14.41 m\n"
	    + "3.70 14.41 3.57 14.28 3.57 14.11 c\n"
	    + "3.57 13.95 3.70 13.81 3.87 13.81 c\n"
	    + "16.10 13.81 l\n"
	    + "16.27 13.81 16.41 13.95 16.41 14.11 c\n"
	    + "16.41 14.28 16.27 14.41 16.10 14.41 c\n"
	    + "3.87 14.41 l\n"
	    + "h\n"
	    + "f\n"
	    + "3.87 11.23 m\n"
	    + "3.70 11.23 3.57 11.10 3.57 10.93 c\n"
	    + "3.57 10.76 3.70 10.63 3.87 10.63 c\n"
	    + "16.10 10.63 l\n"
	    + "16.27 10.63 16.41 10.76 16.41 10.93 c\n"
	    + "16.41 11.10 16.27 11.23 16.10 11.23 c\n"
	    + "3.87 11.23 l\n"
	    + "h\n"
	    + "f\n"
	    + "3.87 8.05 m\n"
	    + "3.70 8.05 3.57 7.91 3.57 7.75 c\n"
	    + "3.57 7.58 3.70 7.45 3.87 7.45 c\n"
	    + "12.84 7.45 l\n"
	    + "13.01 7.45 13.15 7.58 13.15 7.75 c\n"
	    + "13.15 7.91 13.01 8.05 12.84 8.05 c\n"
	    + "3.87 8.05 l\n" + "h\n" + "f";

    /**
     * Maps a color value to the appearance ref to reuse for it, so that notes of the same color
     * share one stream.
     */
    protected static Hashtable<Integer, RefInfo> stickyAppearances = new Hashtable<Integer, RefInfo>();

    /** * Icon name */
    protected String iconName;

    /**
     * Indicates whether the annotation should initially be displayed as open.
     * Default value is false (closed)
     */
    protected boolean open;

    protected PdfTextAnnot(int sdkType, String contents, Vector userRects,
	    int pageNum, int pageRot, String author, int color, float opacity,
	    PdfAnnotList annotList) {
	// Builds a new note: the default icon name is "Comment", and the subtype and flags are set to
	// fixed values.
	super(sdkType, contents, userRects, pageNum, pageRot, author, color,
		opacity, annotList);
	this.subtype = 1;
	this.flags = 28;
	this.iconName = "Comment";
    }

    protected PdfTextAnnot(int sdkType, PDFDict annotDict, PDFRef annotRef,
	    int pageNum, int pageRotation, PdfAnnotList annotList)
	    throws Exception {
	// Reads an existing note from its PDF dictionary. open stays false unless the /Open lookup
	// returns a String equal to "true".
	super(sdkType, annotDict, annotRef, pageNum, pageRotation, annotList);
	this.type = 1;

	// read icon name
	Object o = annotDict.lookup("/Name");
	if (o instanceof PDFString) {
	    iconName = ((PDFString) o).getString();
	}

	// get start up state
	o = annotDict.lookup("/Open");
	if (o instanceof String) {
	    String awtState = (String) o;
	    open = awtState.equals("true");
	}

	// add the appearance ref if this is a new color
	Integer k = new Integer(color.intValue());
	// Only the first note loaded for a color registers its appearance ref. The entry is tagged
	// SOURCE_PDF, so resetStickyNoteAppearances keeps it.
	if (!stickyAppearances.containsKey(k))
	    stickyAppearances.put(k, new RefInfo(appearanceRefs.getRootRef(),
		    RefInfo.SOURCE_PDF));

    }

    // --------------------------------------------------------------------------

    public boolean isSupported() {
	return true;
    }

    protected int getType(int sdkType) {
	return 1;
    }

    protected int getSubtype(int sdkType) {
	return 1;
    }

    protected String getSubtypeName() {
	return "Text";
    }

    // --------------------------------------------------------------------------
    // PARENT overrides
    // --------------------------------------------------------------------------

    public boolean contains(int x, int y, boolean doReflowBounds) {
	// In reflow mode, only the first reflow rect is tested.
	if (doReflowBounds)
	    return ((XYRect) getReflowRects().elementAt(0)).contains(x, y);
	else
	    return getDevRect().contains(x, y);
    }

    public XYRect getDevRect() {
	// Computed lazily. When there is no CTM, an empty rect is returned and nothing is stored, so a
	// later call tries again.
	if (!hasDevRect()) {
	    // without a CTM for this page the dev rect can't be computed yet
	    CpdfRender cm = (CpdfRender) annotList.getPdfRender();
	    if (!cm.hasCTM(pageNum))
		return new XYRect();
	    assignDevRect(userToDevRect(userRect));
	}
	return (super.getDevRect());
    }

    public XYPoint getUserPoint() {
	XYRect rect = getUserRect();
	// The corner at y + height, which is the same corner userToDevRect converts.
	return (new XYPoint(rect.x, rect.y + rect.height));
    }

    /**
     * Gives a rect of fixed size, 83 by 75. For rect1 (100, 200, 40, 40) it gives x = 140 and y =
     * 200 + 10 - 75 = 135. A rect with a side of 1 or less is centred instead: for (100, 200, 0,
     * 0) it gives (59, 163).
     */
    protected XYRect calcBoundingRect(Vector reflowRects, float scale) {
	XYRect rect1 = makeScalarRect((XYRect) reflowRects.elementAt(0));
	XYRect rect2;
	int w = (int) ((TEXT_ANNOT_WIDTH * 125 / 30.0) + 0.5);
	int h = (int) ((TEXT_ANNOT_HEIGHT * 125 / 30.0) + 0.5);
	if (rect1.width > 1 && rect1.height > 1) {
	    // put the bounding rect to the upper right of the annot
	    int x = rect1.x + rect1.width;
	    int y = rect1.y + rect1.height / 4 - h;
	    rect2 = new XYRect(x, y, w, h);
	} else {
	    int x = rect1.x + rect1.width / 2 - w / 2;
	    int y = rect1.y + rect1.height / 2 - h / 2;
	    rect2 = new XYRect(x, y, w, h);
	}
	return (rect2);
    }

    protected XYRect userToDevRect(XYRect userRect) {
	CpdfRender cpdfRender = (CpdfRender) annotList.getPdfRender();
	// Only the corner is converted. The size is always 83 by 75, whatever the size of userRect.
	XYPoint p1 = cpdfRender.cvtScaledUserToDev(userRect.x, userRect.y
		+ userRect.height, pageNum);
	XYRect devRect = new XYRect(p1.x, p1.y, (int) ((TEXT_ANNOT_WIDTH * 125 / 30d) + 0.5), (int) ((TEXT_ANNOT_HEIGHT * 125 / 30d) + 0.5));
	return (devRect);
    }

    protected XYRect devToUserRect(XYRect devRect) {
	CpdfRender cpdfRender = (CpdfRender) annotList.getPdfRender();

	// The inverse of userToDevRect: the device corner becomes the top, so the height of 1800 is
	// subtracted to get the bottom y. Passing the result back through userToDevRect returns the
	// same corner.
	XYPoint p1 = cpdfRender.cvtDevToScaledUser(devRect.x, devRect.y,
		pageNum);
	XYRect userRect = new XYRect(p1.x, p1.y - TEXT_ANNOT_HEIGHT * 100,
		TEXT_ANNOT_WIDTH * 100, TEXT_ANNOT_HEIGHT * 100);
	return (userRect);
    }

    public void setForeColor(int color) {
	// After the color changes, the refs point to the cached stream for the new color. If there is
	// none, they are cleared so that a new stream is needed.
	super.setForeColor(color);
	Integer k = new Integer(this.color.intValue());
	if (stickyAppearances.containsKey(k)) {
	    appearanceRefs
		    .setRefs(new PDFRef[] { stickyAppearances.get(k).ref });
	} else
	    appearanceRefs.setRefs(null);
    }

    public int getNumAppearanceRefs() {
	Integer k = new Integer(color.intValue());
	// A color that is already cached needs no new appearance objects.
	if (stickyAppearances.containsKey(k))
	    return (0);
	return (appearanceRefs.getNumRequired(subtype));
    }

    public PDFRef[] getAppearanceRefs() {
	Integer k = new Integer(color.intValue());
	if (stickyAppearances.containsKey(k))
	    return (null);
	return (super.getAppearanceRefs());
    }

    // --------------------------------------------------------------------------
    protected void updateRenderObjsColor() {
	// Only the first object, the background fill, takes the annotation color; the other objects
	// keep their fixed gray. Opacity is a percentage, so 50 becomes 0.5.
	int size = renderObjs.size();
	if (size > 0) {
	    renderObjs.elementAt(0).color = color.intValue();

	    double opFloat = (double) opacity / 100;
	    for (int i = 0; i < size; i++)
		renderObjs.elementAt(i).setFillOpacity(opFloat);
	}
    }

    // render must return a vector of ALL RenderObjs that represent
    // this annotation.
    public Vector<RenderObj> createRenderObjs(XYRect clip, int rot, boolean forPrint) {
	// Objects are added in order: background fill, outline stroke, then the three bars. The fill
	// and the stroke share one Path, and all objects share one clip box.
	Vector v = new Vector();

	PointF[] devPoints1 = convertToPointFs(pointsBackground);
	PointF userOrigin = new PointF(clip.x, clip.y);
	userToDevPoints(devPoints1, userOrigin);

	Path backgroundPath = createPath(opsBackground, devPoints1);
	float strokeWidth = 2.5f;

	RectF bounds = new RectF();
	backgroundPath.computeBounds(bounds, true);

	// one clip box shared by all path objects
	XYRect clipBox = createClipBox(bounds.left, bounds.top, bounds.right, bounds.bottom, strokeWidth / 2f);

	PathObj poFill = new PathObj(clipBox, color.intValue(), strokeWidth,
		backgroundPath, 1, devPoints1.length, null, null, null);
	v.addElement(poFill);

	PathObj poStroke = new PathObj(clipBox, 0xff444444, strokeWidth,
		backgroundPath, 2, devPoints1.length, null, null, null);
	v.addElement(poStroke);

	PointF[] devPoints2 = convertToPointFs(pointsLine1);
	userToDevPoints(devPoints2, userOrigin);

	Path line1Path = createPath(opsLines, devPoints2);

	PathObj po1 = new PathObj(clipBox, 0xff444444, strokeWidth, line1Path, 1, devPoints2.length, null, null, null);
	v.addElement(po1);

	PointF[] devPoints3 = convertToPointFs(pointsLine2);
	userToDevPoints(devPoints3, userOrigin);

	Path line2Path = createPath(opsLines, devPoints3);

	PathObj po2 = new PathObj(clipBox, 0xff444444, strokeWidth, line2Path, 1, devPoints3.length, null, null, null);
	v.addElement(po2);

	PointF[] devPoints4 = convertToPointFs(pointsLine3);
	userToDevPoints(devPoints4, userOrigin);

	Path line3Path = createPath(opsLines, devPoints4);

	PathObj po3 = new PathObj(clipBox, 0xff444444, strokeWidth, line3Path, 1, devPoints4.length, null, null, null);
	v.addElement(po3);

	// Opacity is applied only when it is not 100, for example 40 becomes 0.4 on every object.
	if (opacity != 100) {
	    int size = v.size();
	    double op = opacity / 100.0;
	    for (int i = 0; i < size; i++)
		((RenderObj) v.elementAt(i)).setFillOpacity(op);
	}

	DebugPathObj.addClipBox(v, clipBox);

	return (v);
    }

    /**
     * Pairs the floats as (x, y). With an odd length, the last float is dropped by the integer
     * division. The two index++ reads run left to right, so x is read first.
     */
    protected PointF[] convertToPointFs(float[] floatArray) {
	int arrayLength = floatArray.length;
	int numPoints = arrayLength / 2;
	PointF[] pointFArray = new PointF[numPoints];
	int index = 0;
	int ptIndex = 0;
	while (ptIndex < numPoints)
	    pointFArray[ptIndex++] = new PointF(floatArray[index++], floatArray[index++]);
	return pointFArray;
    }

    /**
     * Changes the points in place. y is flipped against the icon height, so a table y of 7.52
     * becomes 10.48 with y pointing down. Both coordinates are then scaled by SCALE_USER_TO_DEV
     * and moved by userOrigin, with no rotation.
     */
    private void userToDevPoints(PointF[] devPoints, PointF userOrigin) {
	int size = devPoints.length;

	for (int i = 0; i < size; i++) {
	    float oldX, oldY, newX, newY;
	    oldX = devPoints[i].x;
	    oldY = TEXT_ANNOT_HEIGHT - devPoints[i].y;
	    newX = (PdfUtils.SCALE_USER_TO_DEV * oldX + 0 * oldY + userOrigin.x);
	    newY = (0 * oldX + PdfUtils.SCALE_USER_TO_DEV * oldY + userOrigin.y);

	    devPoints[i].x = newX;
	    devPoints[i].y = newY;
	}

    }

    protected boolean doAppearanceStreamParse() {
	return false;
    }

    public byte[] writeSubObject(int whichObj) throws Exception {
	// Only object 0 has content: the icon stream, with a BBox of 2000 by 1800. Its root ref then
	// replaces any cached entry for this color and is tagged SOURCE_USER.
	if (whichObj == 0) {
	    // fixed-size BBox for the sticky note icon
	    XYRect bbox = new XYRect(0, 0, TEXT_ANNOT_WIDTH * 100, TEXT_ANNOT_HEIGHT * 100);
	    byte[] strm = writeAppearanceStream(bbox);
	    stickyAppearances.put(new Integer(color.intValue()), new RefInfo(
		    appearanceRefs.getRootRef(), RefInfo.SOURCE_USER));
	    return (strm);
	} else
	    return (new byte[0]);
    }

    // -------------------------------------------------------------------------
    // writeDictEntries
    // -------------------------------------------------------------------------
    protected void writeDictEntries(DataOutputStream strm) throws Exception {

	// if needed, try to pick up the color specific root ref
	if (appearanceRefs.getRootRef() == null) {
	    Integer k = new Integer(color.intValue());
	    if (stickyAppearances.containsKey(k))
		appearanceRefs.setRootRef((stickyAppearances.get(k)).ref);
	}

	super.writeDictEntries(strm);

	if (iconName != null && iconName.length() > 0) {
	    strm.writeBytes("/Name");
	    ectx.writePdfString(iconName, strm);
	}
	// /Open is written only when it is true; false is left out.
	if (open) {
	    strm.writeBytes("/Open " + "true");
	}
    }

    // --------------------------------------------------------------------------

    protected String createAppearanceStream() {
	// %1 is replaced with color.toString() to form the fill-color operands.
	return (Utils.replace(STICKY_NOTE_APPEARANCE_STREAM,
		"%1", color.toString()));
    }

    // -------------------------------------------------------------------------
    // resetStickyNoteAppearances
    // -------------------------------------------------------------------------
    public static void resetStickyNoteAppearances() {
	// Uses the iterator's remove so that entries can be dropped during the walk. Only entries
	// written by the user are removed; those read from the PDF stay.
	Iterator iter = stickyAppearances.values().iterator();
	while (iter.hasNext()) {
	    RefInfo refInfoObj = (RefInfo) iter.next();
	    if (refInfoObj.source == RefInfo.SOURCE_USER)
		iter.remove();
	}
    }

    // -------------------------------------------------------------------------
    // Build a path from the given ops and points
    // -------------------------------------------------------------------------
    private Path createPath(int[] ops, PointF[] points) {
	Path path = new Path();
	int num_ops = ops.length;
	int ptIndex = 0;
	// An unknown op code is skipped without using any points. The path is always closed at the
	// end.
	for (int opsIndex = 0; opsIndex < num_ops; opsIndex++) {
	    if (ops[opsIndex] == MOVE_TO) {
		path.moveTo(points[ptIndex].x, points[ptIndex].y);
		ptIndex++;
	    } else if (ops[opsIndex] == LINE_TO) {
		path.lineTo(points[ptIndex].x, points[ptIndex].y);
		ptIndex++;
	    } else if (ops[opsIndex] == CURVE_TO) {
		path.cubicTo(points[ptIndex].x, points[ptIndex].y,
			points[ptIndex + 1].x, points[ptIndex + 1].y,
			points[ptIndex + 2].x, points[ptIndex + 2].y);
		ptIndex += 3;
	    }
	}
	path.close();
	return path;
    }

    public Path getOutlinePath() {
	// The same outline as the background, placed at the origin (0, 0).
	PointF[] devPoints = convertToPointFs(pointsBackground);
	userToDevPoints(devPoints, new PointF(0,0));
	return createPath (opsBackground, devPoints);
    }

    // -------------------------------------------------------------------------
    // RefInfo
    // -------------------------------------------------------------------------
    private class RefInfo {
	static final int SOURCE_PDF = 1;

	static final int SOURCE_USER = 2;

	PDFRef ref;

	int source;

	RefInfo(PDFRef ref, int source) {
	    this.ref = ref;
	    this.source = source;
	}
    }
}
