/*
 * Binds one achievement row in a RecyclerView: the constructor caches the row's child views, and
 * bind() fills a nested vertical list of sub-items and then the achievement's details, both read
 * from PuzzleRepository by achievement id. Clicks on the history button, the footer panel and the
 * collect button go to the AchievementListener given at construction, which may be null.
 * Completion decides which views show: a completed achievement shows the collect button, the
 * alternate description and the collect text, while an open one shows the description and, once it
 * has completed puzzles, the history button and start-from label.
 */
package ui.history;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

import app.core.AppUtils;

public class AchievementViewHolder extends RecyclerView.ViewHolder {
    /**
     * Receives history and collect requests; every click handler checks it for null first, so a
     * holder built without a listener ignores taps.
     */
    private AchievementListener listener;
    private LinearLayout footerHolder;
    private LinearLayout subItemsHolder;
    private ImageView rewardImage;
    private LabelView rewardText;
    private LabelView titleLabel;
    private LabelView startFromLabel;

    private LabelView descriptionLabel;
    private LinearLayout descriptionAltHolder;

    private CompositeButton historyButton;
    private CompositeButton collectRewardButton;

    private RecyclerView subItemsList;

    /**
     * Recreated on every bind, while the sub-item adapter below is kept and reused across binds of
     * this holder.
     */
    private CustomLinearLayoutManager layoutManager;
    private AchievementSubItemAdapter subItemAdapter;

    public AchievementViewHolder(View itemView, AchievementListener listener) {
        super(itemView);
        this.listener       = listener;

        footerHolder        = itemView.findViewById(R.id.pnlFooterHolder);
        subItemsHolder      = itemView.findViewById(R.id.pnlSubItemsHolder);
        rewardImage         = itemView.findViewById(R.id.imgAchievementRewardImage);
        rewardText          = itemView.findViewById(R.id.txtAchievementRewardText);
        titleLabel          = itemView.findViewById(R.id.txtAchievementTitle);
        startFromLabel      = itemView.findViewById(R.id.txtAchievementStartFrom);
        descriptionLabel    = itemView.findViewById(R.id.txtAchievementDescription);
        descriptionAltHolder= itemView.findViewById(R.id.txtAchievementDescriptionAlt);
        historyButton       = itemView.findViewById(R.id.btnAchievementPuzzleHistory);
        collectRewardButton = itemView.findViewById(R.id.btnAchievementCollectReward);
        subItemsList        = itemView.findViewById(R.id.achievementSubItems);
    }

    /**
     * Sub-items are bound before details, and each half has its own try block, so a failure in one
     * still lets the other run.
     */
    public void bind(final Context context, final String achievementId) {
        bindSubItems(context, achievementId);
        bindDetails(context, achievementId);
    }

    private void bindSubItems(Context context, String achievementId) {
        try {
            layoutManager = new CustomLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            subItemsList.setLayoutManager(layoutManager);
            // When the holder is rebound, the existing adapter gets the new list and a full
            // refresh instead of being replaced, so the RecyclerView keeps the same adapter.
            if (subItemAdapter != null) {
                subItemAdapter.setItems(PuzzleRepository.getInstance(context).getSubItems(achievementId, true));
                subItemAdapter.notifyDataSetChanged();
            }
            else {
                subItemAdapter = new AchievementSubItemAdapter(PuzzleRepository.getInstance(context).getSubItems(achievementId, true), context);
                subItemsList.setAdapter(subItemAdapter);
            }
        }
        catch(Exception e) {
            // Any exception is logged and swallowed, leaving the sub-item list as it was.
            AppUtils.logException(e);
        }
    }

    private void bindDetails(Context context, String achievementId) {
        try {
            // Declared final so the click handlers below can capture it; each handler reports the
            // Achievement loaded in this bind.
            final Achievement achievement = PuzzleRepository.getInstance(context).getAchievement(achievementId, false);
            if (achievement != null) {
                rewardImage.setImageResource(achievement.getImageResource());
                titleLabel.setText(AppUtils.fromHtml(achievement.getTitle(context, achievementId)));
                descriptionLabel.setText(AppUtils.fromHtml(achievement.getDescription()));
                rewardText.setText(achievement.getRewardText(context));

                startFromLabel.setText(AppUtils.fromHtml(achievement.getStartFromText(context)));
                historyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null) {
                            listener.onHistoryRequested(achievement);
                        }
                    }
                });
                // Tapping anywhere in the footer also requests collection, but only while the
                // footer is clickable, which the completion check below decides.
                footerHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null) {
                            listener.onCollectRequested(achievement);
                        }
                    }
                });

                collectRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null) {
                            listener.onCollectRequested(achievement);
                        }
                    }
                });
            }

            // Must run after the listeners are set, because setOnClickListener makes a view
            // clickable; the setClickable(false) for open achievements only holds if it comes
            // later.
            if (achievement.isCompleted()) {
                footerHolder.setClickable(true);
                footerHolder.setBackgroundResource(R.drawable.square_button_frame_recommended);
                descriptionLabel.setVisibility(View.GONE);
                historyButton.setVisibility(View.GONE);
                startFromLabel.setVisibility(View.GONE);

                descriptionAltHolder.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.VISIBLE);
                // Replaces the reward text set above with the collect text for completed
                // achievements.
                rewardText.setText(achievement.getCollectRewardText(context));
            }
            else {
                footerHolder.setClickable(false);
                footerHolder.setBackgroundResource(R.drawable.radio_group_frame);
                descriptionLabel.setVisibility(View.VISIBLE);
                descriptionAltHolder.setVisibility(View.GONE);
                historyButton.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.GONE);

                // No history entries yet: hide the history button and its label
                if (achievement.getCompletedPuzzles().size() == 0) {
                    historyButton.setVisibility(View.GONE);
                    startFromLabel.setVisibility(View.GONE);
                }
                else {
                    historyButton.setVisibility(View.VISIBLE);
                    startFromLabel.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception e) {
            // Logged and swallowed; views updated before the exception keep their new values, the
            // rest keep those from an earlier bind.
            AppUtils.logException(e);
        }
    }

    /**
     * Both callbacks receive the Achievement that bindDetails loaded for the tapped row.
     */
    public interface AchievementListener {
        void onHistoryRequested(Achievement achievement);
        void onCollectRequested(Achievement achievement);
    }
}
