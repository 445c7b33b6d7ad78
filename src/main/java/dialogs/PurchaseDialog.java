/*
 * Runs one coin purchase: showPurchase stores the price and fills the labels, and updateBalance
 * shows either the buy button or the get-coins button, depending on the current balance. Every
 * button reports to the listener without dismissing the dialog. Charging the coins and closing the
 * dialog are left to the caller.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import app.core.AppUtils;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity_ND;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Asks the player to pay a price in coins. With enough coins the buy button reports onUnlock;
 * the caller charges the coins. Without enough coins the "get coins" button opens the coin shop.
 */
public class PurchaseDialog extends BaseDialog {

    public interface Listener {
        void onPurchased(ArrayList<PuzzleItem> puzzleItems);
        void onUnlock(PuzzleItem puzzleItem, int coinPrice);
        void onGetCoins();
        void onClose();
        void onCancel();
    }

    private final Listener listener;
    private PuzzleItem puzzleItem;
    /**
     * Zero until showPurchase accepts a price; with zero, any balance counts as enough.
     */
    private int price = 0;
    private final LabelView titleLabel;
    private final LabelView priceLabel;
    private final LabelView balanceLabel;
    private final CompositeButton buyButton;
    private final CompositeButton getCoinsButton;

    public PurchaseDialog(Context context, Listener listener) {
        super(context, R.layout.dialog_puzzle_purchase, 250, true, true, false, true);
        this.listener = listener;
        titleLabel = findViewById(R.id.lblPurchaseTitle);
        priceLabel = findViewById(R.id.lblPurchasePrice);
        balanceLabel = findViewById(R.id.lblPurchaseBalance);
        buyButton = findViewById(R.id.btnPurchaseBuy);
        getCoinsButton = findViewById(R.id.btnPurchaseGetCoins);
        CompositeButton closeButton = findViewById(R.id.btnPurchaseClose);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(50, "button_click");
                // The balance is read again at tap time because it may have changed since the
                // dialog was filled. When it has dropped below the price, the buttons are swapped
                // instead of unlocking.
                if (getCoinBalance() >= price) {
                    if (PurchaseDialog.this.listener != null) {
                        PurchaseDialog.this.listener.onUnlock(puzzleItem, price);
                    }
                } else {
                    updateBalance();
                }
            }
        });
        getCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(50, "button_click");
                // When AppUtils.isTablet is true, InAppPurchaseActivity_ND opens, otherwise
                // InAppPurchaseActivity; the listener is told after the activity starts.
                Intent intent = new Intent(getContext(), AppUtils.isTablet(getContext()) ? InAppPurchaseActivity_ND.class : InAppPurchaseActivity.class);
                getContext().startActivity(intent);
                if (PurchaseDialog.this.listener != null) {
                    PurchaseDialog.this.listener.onGetCoins();
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button reports onClose and does not cancel, so onCancel comes only
                // from the back key or, when allowed, a touch outside.
                logEvent(50, "button_click");
                if (PurchaseDialog.this.listener != null) {
                    PurchaseDialog.this.listener.onClose();
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (PurchaseDialog.this.listener != null) {
                    PurchaseDialog.this.listener.onCancel();
                }
            }
        });
    }

    // The puzzle handed back by onUnlock; null when the purchase is not for a listed puzzle.
    public void setPuzzle(PuzzleItem puzzleItem) {
        this.puzzleItem = puzzleItem;
    }

    /**
     * Fills in the title, the price and the player's balance. The callback gets true when the
     * dialog is ready to be shown, false for a finishing activity or a price below one coin.
     */
    public void showPurchase(Activity activity, int price, int titleRes, boolean cancelable, ResultCallback callback) {
        // A null or finishing activity, or a price of zero or less, leaves every field and label
        // as it was and only reports false. The cancelable flag controls only touches outside the
        // dialog; the back key still cancels.
        boolean ready = activity != null && !activity.isFinishing() && price > 0;
        if (ready) {
            this.price = price;
            setCanceledOnTouchOutside(cancelable);
            titleLabel.setText(titleRes);
            priceLabel.setText(String.valueOf(price));
            updateBalance();
        }
        if (callback != null) {
            callback.onResult(ready);
        }
    }

    private int getCoinBalance() {
        // Read from the puzzle database on every call; the dialog keeps no copy.
        return PuzzleListDatabase.getInstance(getContext()).getCoinBalance();
    }

    private void updateBalance() {
        int balance = getCoinBalance();
        balanceLabel.setText(String.valueOf(balance));
        // E.g. a balance of 40 and a price of 50 hide buy and show get-coins; a balance of 50
        // shows buy, since an equal balance is enough.
        boolean affordable = balance >= price;
        buyButton.setVisibility(affordable ? View.VISIBLE : View.GONE);
        getCoinsButton.setVisibility(affordable ? View.GONE : View.VISIBLE);
    }
}
