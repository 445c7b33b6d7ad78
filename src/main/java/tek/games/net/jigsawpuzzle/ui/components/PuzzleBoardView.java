/*
 * Draws a puzzle cut from one bitmap. setPuzzle picks the grid and creates the pieces.
 * onSizeChanged fits the target frame to the view and runs the first shuffle once a size is known.
 * onDraw cuts each piece from the bitmap, and onTouchEvent drags, taps and drops them. The pieces
 * list is both the drawing order and the hit-test order: the last piece is drawn on top and tested
 * first, and a piece that is picked up moves to the end. A piece counts as placed only after it
 * snaps; it is then fixed and ignored by touches.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Random;

/**
 * The play board: the puzzle image cut into a grid of rectangular pieces, scattered over the view.
 * A dragged piece snaps into its place when dropped near it, unrotated. With rotation on, a tap
 * turns a piece by 90 degrees. Piece positions are kept as fractions of the view size.
 */
public class PuzzleBoardView extends View {

    public interface BoardListener {
        void onPuzzleCompleted();
    }

    /**
     * index is the grid cell (row * cols + column) and decides which part of the image the piece
     * shows. x and y are its top-left corner as fractions of the view width and height. rotation
     * is 0, 90, 180 or 270 degrees.
     */
    private static class Piece {
        int index;
        float x, y;
        int rotation;
        boolean placed;
    }

    /**
     * Order matters: the last element is drawn on top and is the first one hit by a touch.
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();
    private final Paint piecePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    private final RectF frame = new RectF();
    /**
     * A finger that stays within this many pixels of its down point makes the gesture a tap, which
     * turns the piece; the piece still follows the finger meanwhile.
     */
    private final int touchSlop;

    private Bitmap image;
    private int cols, rows;
    private boolean rotationEnabled;
    /**
     * True from setPuzzle until the first shuffle, which has to wait for a view size; onDraw draws
     * nothing while it is set.
     */
    private boolean shufflePending;
    private Random random;
    private BoardListener listener;

    /**
     * State for one gesture: the piece held since ACTION_DOWN (null when the touch missed), the
     * down point for the tap test, the last point for relative moves, and whether the finger left
     * the slop.
     */
    private Piece dragged;
    private float downX, downY, lastX, lastY;
    private boolean moved;

    public PuzzleBoardView(Context context) {
        this(context, null);
    }

    public PuzzleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setStrokeWidth(2);
        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setColor(0x33FFFFFF);
    }

    public void setBoardListener(BoardListener listener) {
        this.listener = listener;
    }

    /**
     * Cuts the image into pieceCount pieces (a grid close to the image's shape) and shuffles
     * them, rotated at random when rotation is on.
     */
    public void setPuzzle(Bitmap image, int pieceCount, boolean rotationEnabled, Random random) {
        this.image = image;
        this.rotationEnabled = rotationEnabled;
        this.random = random;
        // Of the grids with exactly pieceCount pieces, the one whose cells are closest to square.
        double aspect = (double) image.getWidth() / image.getHeight(), best = Double.MAX_VALUE;
        // Example: 12 pieces on an 800x600 image (aspect 1.33). 3x4 scores |log(0.75/1.33)| =
        // 0.58, 6x2 scores 0.81, and 4x3 scores 0 and wins, giving 200x200 cells. A prime count
        // such as 7 allows only 7x1 or 1x7, and a count of zero or less gives a single piece. Ties
        // keep the smaller column count because the comparison is strict.
        for (int c = 1; c <= Math.max(1, pieceCount); c++) {
            int r = Math.max(1, pieceCount) / c;
            double score = Math.abs(Math.log((double) c / r / aspect));
            if (c * r == Math.max(1, pieceCount) && score < best) {
                best = score;
                cols = c;
                rows = r;
            }
        }
        pieces.clear();
        for (int i = 0; i < cols * rows; i++) {
            Piece piece = new Piece();
            piece.index = i;
            pieces.add(piece);
        }
        shufflePending = true;
        // Before layout the width is zero, so the shuffle is left to onSizeChanged.
        if (getWidth() > 0) {
            shuffle();
        }
        invalidate();
    }

    private void shuffle() {
        shufflePending = false;
        // The piece size is taken as a fraction of the view, so every start position keeps the
        // whole unturned piece inside the view; a piece larger than the view starts at 0.
        float pieceW = frame.width() / cols / getWidth();
        float pieceH = frame.height() / rows / getHeight();
        for (Piece piece : pieces) {
            piece.x = random.nextFloat() * Math.max(0, 1 - pieceW);
            piece.y = random.nextFloat() * Math.max(0, 1 - pieceH);
            piece.rotation = rotationEnabled ? 90 * random.nextInt(4) : 0;
            piece.placed = false;
        }
        // Fills positions from the end: each step takes a random piece from the first i + 1 and
        // puts it at i, so the drawing order is random as well.
        for (int i = pieces.size() - 1; i > 0; i--) {
            pieces.add(i, pieces.remove(random.nextInt(i + 1)));
        }
    }

    /**
     * The board as JSON: grid size and each piece's place, turn and placed flag, in drawing order.
     */
    public JSONObject saveState() throws JSONException {
        // Positions are stored as view fractions, so a restore on a view of another size keeps the
        // pieces in the same relative spots.
        JSONObject state = new JSONObject();
        state.put("cols", cols);
        state.put("rows", rows);
        JSONArray list = new JSONArray();
        for (Piece piece : pieces) {
            JSONObject item = new JSONObject();
            item.put("index", piece.index);
            item.put("x", piece.x);
            item.put("y", piece.y);
            item.put("rotation", piece.rotation);
            item.put("placed", piece.placed);
            list.put(item);
        }
        state.put("pieces", list);
        return state;
    }

    /**
     * Puts back a board written by saveState, on the same image.
     */
    public void restoreState(Bitmap image, boolean rotationEnabled, JSONObject state) throws JSONException {
        this.image = image;
        this.rotationEnabled = rotationEnabled;
        cols = state.getInt("cols");
        rows = state.getInt("rows");
        JSONArray list = state.getJSONArray("pieces");
        // No shuffle and no Random are involved: order, places, turns and placed flags come back
        // exactly as saved.
        pieces.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Piece piece = new Piece();
            piece.index = item.getInt("index");
            piece.x = (float) item.getDouble("x");
            piece.y = (float) item.getDouble("y");
            piece.rotation = item.getInt("rotation");
            piece.placed = item.getBoolean("placed");
            pieces.add(piece);
        }
        // Clearing the flag lets onDraw show the restored pieces as soon as the frame has a size,
        // and stops onSizeChanged from shuffling them.
        shufflePending = false;
        invalidate();
    }

    public int getPieceCount() {
        return pieces.size();
    }

    public int getPlacedCount() {
        int count = 0;
        for (Piece piece : pieces) {
            if (piece.placed) count++;
        }
        return count;
    }

    /**
     * Where the piece cut at gridIndex (row * columns + column) is now, and where it belongs, in
     * view pixels.
     */
    public RectF getPieceRect(int gridIndex) {
        // Searches by grid index rather than list position, since the order changes on every
        // pick-up. The result is the unturned rectangle, or null for an index that has no piece.
        for (Piece piece : pieces) {
            if (piece.index == gridIndex) {
                return pieceRect(piece, new RectF());
            }
        }
        return null;
    }

    /**
     * Computed from the grid alone, so every index gets a rectangle, even one outside the grid.
     */
    public RectF getTargetRect(int gridIndex) {
        return targetRect(gridIndex, new RectF());
    }

    public boolean isPiecePlaced(int gridIndex) {
        for (Piece piece : pieces) {
            if (piece.index == gridIndex) return piece.placed;
        }
        return false;
    }

    /**
     * The grid index of the loose piece on top at a point, or -1.
     */
    public int pieceAt(float x, float y) {
        Piece piece = findPiece(x, y);
        return piece != null ? piece.index : -1;
    }

    private Piece findPiece(float x, float y) {
        RectF rect = new RectF();
        Matrix turn = new Matrix();
        // Walks from the end so the topmost piece wins where pieces overlap; skipping placed
        // pieces is what keeps them fixed.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            Piece piece = pieces.get(i);
            // As onDraw draws it: turned about its centre.
            pieceRect(piece, rect);
            turn.setRotate(piece.rotation, rect.centerX(), rect.centerY());
            // A turn of 90 or 270 degrees swaps the box's width and height about its centre,
            // matching what the player sees.
            turn.mapRect(rect);
            if (!piece.placed && rect.contains(x, y)) {
                return piece;
            }
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (image == null || w == 0 || h == 0) return;
        // The target frame keeps the image's shape and takes up to 70% of the board each way.
        float scale = Math.min(w * 0.7f / image.getWidth(), h * 0.7f / image.getHeight());
        float fw = image.getWidth() * scale, fh = image.getHeight() * scale;
        frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        // The first shuffle runs here, once the frame exists, because shuffle takes its bounds
        // from the frame size.
        if (shufflePending) {
            shuffle();
        }
        // Placed pieces are pinned to their targets again because the frame moves and scales with
        // the view.
        for (Piece piece : pieces) {
            if (piece.placed) {
                targetRect(piece.index, target);
                piece.x = target.left / w;
                piece.y = target.top / h;
            }
        }
    }

    private RectF targetRect(int gridIndex, RectF out) {
        float pw = frame.width() / cols, ph = frame.height() / rows;
        // Example with 4 columns: index 6 lies in column 2, row 1.
        float left = frame.left + (gridIndex % cols) * pw, top = frame.top + (gridIndex / cols) * ph;
        out.set(left, top, left + pw, top + ph);
        return out;
    }

    private RectF pieceRect(Piece piece, RectF out) {
        // A piece is always one grid cell in size; only its top-left corner comes from the piece.
        float left = piece.x * getWidth(), top = piece.y * getHeight();
        out.set(left, top, left + frame.width() / cols, top + frame.height() / rows);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has a size and the shuffle has run, since positions are
        // not set before that.
        if (image == null || shufflePending || frame.isEmpty()) return;
        canvas.drawRect(frame, framePaint);
        RectF rect = new RectF();
        // Placed pieces lie under the loose ones.
        for (int pass = 0; pass < 2; pass++) {
            for (Piece piece : pieces) {
                // Pass 0 draws the placed pieces and pass 1 the loose ones, each pass in list
                // order.
                if (piece.placed != (pass == 0)) continue;
                int col = piece.index % cols, row = piece.index / cols;
                // Multiplying before dividing keeps neighbouring cells flush. With a width of 1000
                // and 3 columns, the edges fall at 0, 333, 666 and 1000, so no pixel column is
                // lost.
                source.set(col * image.getWidth() / cols, row * image.getHeight() / rows,
                        (col + 1) * image.getWidth() / cols, (row + 1) * image.getHeight() / rows);
                pieceRect(piece, rect);
                canvas.save();
                // Turns about the piece's centre, the same pivot findPiece uses for hit tests.
                canvas.rotate(piece.rotation, rect.centerX(), rect.centerY());
                canvas.drawBitmap(image, source, rect, piecePaint);
                canvas.drawRect(rect, borderPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = findPiece(x, y);
                if (dragged != null) {
                    // Moving the picked piece to the end draws it on top and makes it the first
                    // one hit later.
                    pieces.remove(dragged);
                    pieces.add(dragged);
                }
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                // Returning false when no piece was hit means the view is not sent the rest of
                // this gesture.
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null) return false;
                // Once the finger passes the slop, the gesture stays a drag even if the finger
                // comes back.
                if (Math.hypot(x - downX, y - downY) > touchSlop) moved = true;
                // Moves by the change since the last event, converted to view fractions, so the
                // piece keeps its offset from the finger; it is not bounded until the drop.
                dragged.x += (x - lastX) / getWidth();
                dragged.y += (y - lastY) / getHeight();
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged == null) return false;
                // The tap turns the piece before the drop test, so a tap that brings it to 0
                // degrees can snap it if it already lies near its target.
                if (!moved && rotationEnabled) {
                    dragged.rotation = (dragged.rotation + 90) % 360;
                }
                dropPiece(dragged);
                dragged = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves the piece where it is, without the snap or the bounds
                // check of a drop.
                dragged = null;
                return true;
        }
        return false;
    }

    private void dropPiece(Piece piece) {
        RectF now = pieceRect(piece, new RectF());
        targetRect(piece.index, target);
        // Example: a 175x175 cell gives a snap distance of 52.5px on each axis, measured between
        // top-left corners.
        float snap = Math.min(target.width(), target.height()) * 0.3f;
        // Only unturned pieces snap, so a turned piece near its target stays loose until it is
        // tapped round to 0.
        if (piece.rotation == 0 && Math.abs(now.left - target.left) < snap && Math.abs(now.top - target.top) < snap) {
            piece.x = target.left / getWidth();
            piece.y = target.top / getHeight();
            piece.placed = true;
            // Checked only after a successful snap, so the listener hears on the drop that places
            // the last piece.
            if (listener != null && getPlacedCount() == pieces.size()) {
                listener.onPuzzleCompleted();
            }
        } else {
            // A loose piece stays on the board, within the bounds shuffle uses.
            piece.x = Math.max(0, Math.min(piece.x, 1 - now.width() / getWidth()));
            piece.y = Math.max(0, Math.min(piece.y, 1 - now.height() / getHeight()));
        }
    }
}
