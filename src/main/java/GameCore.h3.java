import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {
    /** Loaded packs by slot (id & 0x7FFF); see GameUtil.loadResource(int). */
    public static Hashtable packs = new Hashtable();

    /** Frames created with a name. */
    public static Vector frames = new Vector();

    public static void registerFrame(Frame frame) {
        frames.addElement(frame);
    }

    // ---- reading a pack: big-endian values from the pack's stream (frame.node) ----

    public static short readShort(Frame frame) {
        int hi = GameUtil.readByte(frame.node) & 0xFF;
        return (short) (hi << 8 | GameUtil.readByte(frame.node) & 0xFF);
    }

    public static int readInt(Frame frame) {
        return GameUtil.readInt(frame.node);
    }

    public static boolean readBoolean(Frame frame) {
        return GameUtil.readByte(frame.node) != 0;
    }

    /** n raw bytes. */
    public static byte[] readArray(int n, Frame frame) {
        byte[] data = new byte[n];
        readFully(data, 0, n, frame.node);
        return data;
    }

    /** Fills length bytes from off, crossing part boundaries of the resource as needed. */
    public static void readFully(byte[] data, int off, int length, ByteReader reader) {
        for (int i = 0; i < length; i++) {
            data[off + i] = GameUtil.readByte(reader);
        }
    }

    /** Kind 0: int length and the PNG bytes. */
    public static void readGlyph(Frame frame, Glyph glyph) {
        byte[] png = readArray(readInt(frame), frame);
        setImage(Image.createImage(png, 0, png.length), glyph);
    }

    /** Kind 1: the image is a PNG file of the jar, named by a type-35 text. */
    public static void readGlyphRun(Frame frame, Glyph glyph) {
        BitString name = (BitString) GameUtil.readValue((byte) 35, false, false, frame);
        Image image = null;
        try {
            image = Image.createImage(toText(name));
        } catch (java.io.IOException e) {
            System.out.println("missing image " + toText(name));
        }
        setImage(image, glyph);
    }

    private static void setImage(Image image, Glyph glyph) {
        glyph.image = image;
        if (image != null) {
            glyph.width = (short) image.getWidth();
            glyph.height = (short) image.getHeight();
        }
    }

    /** int length and that many bytes. */
    public static void readBuffer(Frame frame, DataBuffer buffer) {
        buffer.data = readArray(readInt(frame), frame);
    }

    /** flags byte, short count, then count listeners, each typed by the stream. */
    public static void readAnim(Frame frame, Anim anim) {
        anim.flags = GameUtil.readByte(frame.node);
        int n = readShort(frame);
        for (int i = 0; i < n; i++) {
            Object child = GameUtil.readValue((byte) 0, true, false, frame);
            if (child != null) {
                anim.children.addElement(child);
            }
        }
    }

    // ---- drawing onto the lcdui Graphics held by a DrawContext ----

    /** params: translateX, translateY, clipX, clipY, clipWidth, clipHeight. */
    public static void initContext(int[] params, DrawContext ctx) {
        ctx.translateX = (short) params[0];
        ctx.translateY = (short) params[1];
        ctx.clipX = (short) params[2];
        ctx.clipY = (short) params[3];
        ctx.clipWidth = (short) params[4];
        ctx.clipHeight = (short) params[5];
        ctx.clipped = false;
        if (ctx.graphics != null) {
            ctx.graphics.setClip(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight);
        }
    }

    /** Sets the Graphics clip (screen coordinates). */
    public static void setClip(int x, int y, int width, int height, DrawContext ctx) {
        ctx.graphics.setClip(x, y, width, height);
    }

    public static void setColor(int rgb, DrawContext ctx) {
        ctx.color = rgb;
        ctx.graphics.setColor(rgb);
    }

    /** Column of a part table: 8 shorts per row (see RESOURCES.md). */
    public static short getEdgeSize(int index, int column, short[] table) {
        return table[(index << 3) + column];
    }

    /** Absolute x of a widget: the x twin of GameUtil.computeExtent. */
    public static short computeOrigin(Widget w) {
        Button img = w.image;
        if (img == null)
            return w.posX;
        return (short) (w.posX + computeOrigin(img) - img.offsetX);
    }

    /** Draws the text span with the row's painter and texture. */
    public static void drawSpan(DrawContext ctx, BitString text, short x, short y, int start, int length, Row row) {
        row.painter.paint(row.fontIndex, ctx, text, x, y, start, length);
    }

    /**
     * Draws atlas part `part` of tex at (x, y) (widget coordinates). With repeatX the part is
     * tiled across width, with repeatY down height; otherwise it is drawn once at its own size.
     */
    public static void drawPart(int part, DrawContext ctx, short x, short y, short width, short height,
            boolean repeatX, boolean repeatY, TextureRef tex) {
        short[] t = tex.pixelIndex;
        int row = part << 3;
        int srcX = t[row];
        int srcY = t[row + 1];
        int w = t[row + 6];
        int h = t[row + 7];
        if (w <= 0 || h <= 0 || tex.atlas == null || tex.atlas.image == null)
            return;
        int areaW = repeatX ? width : w;
        int areaH = repeatY ? height : h;
        if (areaW <= 0 || areaH <= 0)
            return;
        blit(tex.atlas.image, srcX, srcY, w, h, x + ctx.translateX, y + ctx.translateY, areaW, areaH, ctx);
    }

    /**
     * Blits the source rectangle of the glyph image, tiled over the destination rectangle
     * (widget coordinates). imgW/imgH and the two zeros describe the image and are not needed.
     */
    public static void drawRegion(Glyph glyph, short imgW, short imgH, short z0, short z1, short srcX, short srcY,
            short srcW, short srcH, short dstX, short dstY, short dstW, short dstH, DrawContext ctx) {
        if (glyph == null || glyph.image == null || srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0)
            return;
        blit(glyph.image, srcX, srcY, srcW, srcH, dstX + ctx.translateX, dstY + ctx.translateY, dstW, dstH, ctx);
    }

    /** Tiles the w x h source cell over the area at screen (ax, ay), clipped to area and context clip. */
    private static void blit(Image image, int srcX, int srcY, int w, int h, int ax, int ay, int areaW, int areaH,
            DrawContext ctx) {
        Graphics g = ctx.graphics;
        int cx = ax > ctx.clipX ? ax : ctx.clipX;
        int cy = ay > ctx.clipY ? ay : ctx.clipY;
        int cr = ax + areaW < ctx.clipX + ctx.clipWidth ? ax + areaW : ctx.clipX + ctx.clipWidth;
        int cb = ay + areaH < ctx.clipY + ctx.clipHeight ? ay + areaH : ctx.clipY + ctx.clipHeight;
        if (cr <= cx || cb <= cy)
            return;
        g.setClip(cx, cy, cr - cx, cb - cy);
        for (int ty = ay; ty < ay + areaH; ty += h) {
            if (ty + h <= cy || ty >= cb)
                continue;
            for (int tx = ax; tx < ax + areaW; tx += w) {
                if (tx + w <= cx || tx >= cr)
                    continue;
                g.drawRegion(image, srcX, srcY, w, h, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight);
    }

    /** (v & mask) >> shift. */
    public static int extractBits(int v, int mask, int shift) {
        return (v & mask) >> shift;
    }

    /** Current frame of an animation. */
    public static int getAnimFrame(AnimationState anim) {
        return anim.frame;
    }
}
