/*
 * Displays one puzzle set through setPuzzle and, on Play, builds the launch data and hands it to
 * the listener. Play puts the dialog into a loading state that disables the button until the
 * caller calls setLoading(false) or setPuzzle again. The close button and the back key both end in
 * onCancel.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import java.io.File;

import app.core.AppUtils;
import app.progress.PuzzleItem;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Shows one puzzle with its piece count and a rotation switch. Play reports everything the play
 * screen needs: the image to cut, where a paused game of it is saved, and the coins and stars its
 * completion earns.
 */
public class PuzzleItemDialog extends BaseDialog {

    public interface Listener {
        void onPlay(PuzzleItem puzzleItem, boolean fromHistory, boolean rotationEnabled, String metaDataPath,
                    String puzzleImagePath, String puzzleUUID, int coinAward, int starAward);
        void onCancel();
    }

    private final Listener listener;
    private PuzzleItem puzzleItem;
    private final ImageView previewImage;
    private final LabelView titleLabel;
    private final LabelView piecesLabel;
    private final CheckBox rotationSwitch;
    private final ProgressBar loadingView;
    private final CompositeButton playButton;

    public PuzzleItemDialog(Context context, Listener listener) {
        super(context, R.layout.dialog_puzzle_item, 250, true, true, false, true);
        this.listener = listener;
        previewImage = findViewById(R.id.imgPuzzleItemPreview);
        titleLabel = findViewById(R.id.lblPuzzleItemTitle);
        piecesLabel = findViewById(R.id.lblPuzzleItemPieces);
        rotationSwitch = findViewById(R.id.chkPuzzleItemRotation);
        loadingView = findViewById(R.id.pnlPuzzleItemLoading);
        playButton = findViewById(R.id.btnPuzzleItemPlay);
        CompositeButton closeButton = findViewById(R.id.btnPuzzleItemClose);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(50, "button_click");
                play();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(50, "button_click");
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (PuzzleItemDialog.this.listener != null) {
                    PuzzleItemDialog.this.listener.onCancel();
                }
            }
        });
    }

    public void setPuzzle(PuzzleItem puzzleItem) {
        this.puzzleItem = puzzleItem;
        // Any new puzzle, even null, clears a loading state left over from an earlier Play.
        setLoading(false);
        // A null puzzle keeps the previous title, piece text and preview on screen, but Play then
        // does nothing.
        if (puzzleItem == null) {
            return;
        }
        titleLabel.setText(puzzleItem.getTitle());
        // The string resource carries the placeholder XX, which is replaced by the piece count.
        piecesLabel.setText(getContext().getString(R.string.puzzle_pieces_list).replace("XX", String.valueOf(puzzleItem.getPieceCount())));
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.puzzle_item_dialog_preview_list);
        // The thumbnail is requested at the preview's pixel size and forced square, so the loaded
        // image matches the view.
        Glide.with(getContext())
                .load(AppUtils.buildThumbnailUrl(getContext(), puzzleItem.getImageUrl(getContext(), true, true), size, size))
                .override(size, size)
                .into(previewImage);
    }

    // While loading, Play cannot be pressed again.
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        playButton.setEnabled(!loading);
    }

    private void play() {
        // With no puzzle or no listener nothing happens, and the button stays enabled.
        if (puzzleItem == null || listener == null) {
            return;
        }
        setLoading(true);
        // The rotation choice is read at tap time and decides both the rotation flag and the star
        // count.
        boolean rotationEnabled = rotationSwitch.isChecked();
        String puzzleUUID = puzzleItem.getPuzzleId();
        // The paused-game file sits in the usage directory as the puzzle id plus .meta, one file
        // per puzzle.
        String metaDataPath = new File(AppUtils.getUsageDirectory(getContext()), puzzleUUID + ".meta").getPath();
        String puzzleImagePath = puzzleItem.getImageUrl(getContext(), true, false);
        // a quarter coin per piece, at least 5; rotation makes it harder and earns a second star
        int coinAward = Math.max(5, puzzleItem.getPieceCount() / 4);
        int starAward = rotationEnabled ? 2 : 1;
        // fromHistory is always false when the game starts from this dialog.
        listener.onPlay(puzzleItem, false, rotationEnabled, metaDataPath, puzzleImagePath, puzzleUUID, coinAward, starAward);
    }
}
