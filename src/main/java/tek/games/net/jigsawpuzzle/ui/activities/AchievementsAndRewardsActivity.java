/*
 * Shows challenges and rewards for five difficulty levels, one level at a time. onCreate posts
 * initViews, which builds the level tabs and calls getDefaultDifficulty to pick a starting level.
 * selectDifficulty then highlights it, and the listener calls showAchievement to fill the sub-item
 * list and the footer. Collecting a completed reward goes showRewardConfirm → verifyChallenge →
 * database sync → ChallengeVerifyCallback → VerifyChallengeTask, which re-checks the challenge,
 * awards coins, animates and refreshes the footer. The view fields, the handler and the single
 * reward dialog are shared across these steps, and the view fields are null until initViews has
 * run.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.BaseActivity;

import dialogs.CompletionHistoryDialog;
import dialogs.MessageDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

import app.core.AppUtils;
import app.core.SettingManager;

import app.progress.PuzzleListDatabase;

import ui.history.Achievement;
import ui.history.AchievementSubItemAdapter;
import ui.history.PuzzleRepository;

public class AchievementsAndRewardsActivity extends BaseActivity {
	/**
	 * Created during construction with no Looper argument, so it posts to the thread that built
	 * the activity; both the delayed initViews and VerifyChallengeTask run through it.
	 */
	final Handler handler = new Handler();
	private LinearLayout contentHolder;
	private LinearLayout footerHolder;
	private LabelView beginnerLabel;
	private LabelView intermediateLabel;
	private LabelView advanceLabel;
	private LabelView professionalLabel;
	private LabelView masterLabel;
	private ImageView rewardImage;
	private LabelView  rewardText;
	private LabelView titleText;
	private LabelView startFromText;
	private LabelView descriptionText;
	private LinearLayout descriptionAltHolder;
	private CompositeButton puzzleHistoryButton;
	private CompositeButton collectRewardButton;
	private CompletionHistoryDialog historyDialog;
	private MessageDialog rewardDialog;
	/**
	 * Filled in tab order Beginner to Master; index 0 (Beginner) is the fallback when no name
	 * matches in selectDifficulty.
	 */
	private List<DifficultyOption> difficultyOptions;

	/**
	 * Sends value under the single "action" key of the event bundle; used with "invalid_challenge"
	 * and the codes 10001 and 10002.
	 */
	final void logEvent(String id, String value){
        Bundle bundle = new Bundle();
        bundle.putString("action", value);
        AppUtils.logEvent(getApplicationContext(), id, bundle);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// When the check fails, no layout is set and initViews is never scheduled.
		if(!isActivityValid()){
			return;
		}
        setContentView(R.layout.activity_achievements_and_rewards);
		super.setHeaderTitle(R.string.challenges_and_rewards);
		super.setHeaderIcon(R.drawable.ic_achievements_alt_white_48dp);
		super.setHeaderButtonVisibility(View.VISIBLE);
		// View lookup and data loading run 50 ms after onCreate returns, on the handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initViews();
			}
		}, 50);
    }

	/**
	 * Binds every view field and then resolves the starting level. getDefaultDifficulty already
	 * fires the selection listener with clicked=false, so showAchievement runs once before
	 * listAdapter exists and leaves the list alone; the adapter is then built here for the same
	 * level. difficultyOptions must be filled before that call. Any exception is logged and closes
	 * the activity.
	 */
	private void initViews(){
		String defaultDifficulty = "Beginner";
		String difficulty = defaultDifficulty;
		try {
			contentHolder = findViewById(R.id.pnlContentHolder);
			footerHolder = findViewById(R.id.pnlFooterHolder);
			subItemsHolder = findViewById(R.id.pnlSubItemsHolder);
			beginnerLabel = findViewById(R.id.btnDifficultyBeginner);
			intermediateLabel = findViewById(R.id.btnDifficultyIntermediate);
			advanceLabel = findViewById(R.id.btnDifficultyAdvance);
			professionalLabel = findViewById(R.id.btnDifficultyProfessional);
			masterLabel = findViewById(R.id.btnDifficultyMaster);
			rewardImage = findViewById(R.id.imgAchievementRewardImage);
			rewardText = findViewById(R.id.txtAchievementRewardText);
			titleText = findViewById(R.id.txtAchievementTitle);
			startFromText = findViewById(R.id.txtAchievementStartFrom);
			descriptionText = findViewById(R.id.txtAchievementDescription);
			descriptionAltHolder = findViewById(R.id.txtAchievementDescriptionAlt);
			puzzleHistoryButton = findViewById(R.id.btnAchievementPuzzleHistory);
			collectRewardButton = findViewById(R.id.btnAchievementCollectReward);
			subItemsList = findViewById(R.id.achievementSubItems);
			// Content stays hidden while it is filled and is shown again only after the adapter is
			// attached.
			contentHolder.setVisibility(View.INVISIBLE);
			historyDialog = new CompletionHistoryDialog(AchievementsAndRewardsActivity.this);
			layoutManager = new CustomLinearLayoutManager(AchievementsAndRewardsActivity.this, LinearLayoutManager.VERTICAL, false);
			subItemsList.setLayoutManager(layoutManager);
			difficultyOptions = new ArrayList<>();
			difficultyOptions.add(new DifficultyOption(beginnerLabel, "Beginner"));
			difficultyOptions.add(new DifficultyOption(intermediateLabel, "Intermediate"));
			difficultyOptions.add(new DifficultyOption(advanceLabel, "Advance"));
			difficultyOptions.add(new DifficultyOption(professionalLabel, "Professional"));
			difficultyOptions.add(new DifficultyOption(masterLabel, "Master"));
			difficulty = getDefaultDifficulty();
			// Guards against an empty result, which can only come from the repository's active
			// difficulty.
			if(difficulty == null || difficulty.length() == 0) difficulty = defaultDifficulty;

			listAdapter = new AchievementSubItemAdapter(PuzzleRepository.getInstance(AchievementsAndRewardsActivity.this).getSubItems(difficulty, true), AchievementsAndRewardsActivity.this);
			subItemsList.setAdapter(listAdapter);

			contentHolder.setVisibility(View.VISIBLE);
			// Written every time initialisation succeeds; a failure earlier in the try block skips
			// it.
			SettingManager.getInstance(AchievementsAndRewardsActivity.this).putString("readyForChallengeHintCount", "100");
		} catch (Exception e) {
			AppUtils.logException(e);
			finish();
		}
	}

	/**
	 * Shows the loading overlay, then syncs purchases and progress; the real check happens later
	 * in VerifyChallengeTask, which also clears the overlay.
	 */
	private void verifyChallenge(Achievement achievement){
		try{

			setContentVisible(false);
			PuzzleListDatabase.getInstance(AchievementsAndRewardsActivity.this).syncPurchasesAndProgress(new ChallengeVerifyCallback(AchievementsAndRewardsActivity.this, achievement));

		}catch (Exception e){
			AppUtils.logException(e);
		}
	}

	/**
	 * Resets every tab to unselected with white text and binds its click handler. It then marks
	 * the tab whose name matches defaultDifficulty (case-insensitive) as selected in gold. With no
	 * match the index stays 0, so an unknown name such as "Legend" highlights Beginner. The
	 * listener is told with clicked=false.
	 */
	private void selectDifficulty(List<DifficultyOption> options, DifficultySelectionListener selectionListener, String defaultDifficulty){

		if(options != null && options.size() > 0){
			int index = 0;
			for(int i = 0; i < options.size(); i++){
				options.get(i).getView().setSelected(false);

				if(options.get(i).getName().equalsIgnoreCase(defaultDifficulty)){
					index = i;
				}
				if(options.get(i).getView() instanceof LabelView){
					((LabelView)options.get(i).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
				}
				if(options.get(i).getView() instanceof CompositeButton){
					((CompositeButton)options.get(i).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
				}
				// Click handlers are reattached on every call, replacing any earlier ones on the
				// same views.
				bindDifficultyClick(options.get(i), options, selectionListener);
			}
			options.get(index).getView().setSelected(true);
			if(options.get(index).getView() instanceof LabelView){
				((LabelView)options.get(index).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
			}
			if(options.get(index).getView() instanceof CompositeButton){
				((CompositeButton)options.get(index).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
			}
			if(selectionListener != null){
				selectionListener.onSelected(options.get(index), false);
			}
		}
	}

	/**
	 * The click handler finds the tapped option by reference (==), not by name, so option must be
	 * the same instance that is in the list.
	 */
	private void bindDifficultyClick(final DifficultyOption option, final List<DifficultyOption> difficultyOptions, final DifficultySelectionListener selectionListener){

		View.OnClickListener clickHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				for(int i = 0; i < difficultyOptions.size(); i++){
					if(difficultyOptions.get(i) == option){
						difficultyOptions.get(i).getView().setSelected(true);
						if(difficultyOptions.get(i).getView() instanceof LabelView){
							((LabelView)difficultyOptions.get(i).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));

						}
						if(difficultyOptions.get(i).getView() instanceof CompositeButton){
							((CompositeButton)difficultyOptions.get(i).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
						}
					}else{
						difficultyOptions.get(i).getView().setSelected(false);
						if(difficultyOptions.get(i).getView() instanceof LabelView){
							((LabelView)difficultyOptions.get(i).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
						}
						if(difficultyOptions.get(i).getView() instanceof CompositeButton){
							((CompositeButton)difficultyOptions.get(i).getView()).setTextColor(ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
						}
					}
				}
				// Feedback plays only for real taps, never for the programmatic selection in
				// selectDifficulty.
				AchievementsAndRewardsActivity.this.playFeedback(25L,  "button_click");
				if(selectionListener != null){
					// clicked=true makes the listener save the level and reload the sub-item list.
					selectionListener.onSelected(option, true);
				}
			}
		};



		// wrap-content buttons inside a LinearLayout also react to clicks on their parent
		if(option.getView() instanceof CompositeButton &&
				option.getView().getLayoutParams().width == LinearLayout.LayoutParams.WRAP_CONTENT && option.getView().getParent() != null &&
				option.getView().getParent() instanceof LinearLayout){
			((LinearLayout)option.getView().getParent()).setOnClickListener(clickHandler);
		}

		// The view's own listener is always set, whether or not the parent was wired above.
		option.getView().setOnClickListener(clickHandler);
	}

	/**
	 * Picks the level in this order: the saved choice, then the repository's active difficulty if
	 * it reports an active challenge, then a level from the play count. The count thresholds are
	 * strict: 1501+ Master, 1001–1500 Professional, 501–1000 Advance, 251–500 Intermediate, else
	 * Beginner. For example, exactly 1000 plays gives Advance. Beginner is used if the database is
	 * not initialised. Besides returning the level, it highlights the tab and shows its
	 * achievement.
	 */
	private String getDefaultDifficulty() {
		DifficultySelectionListener selectionListener = new DifficultySelectionListener() {
			@Override
			public void onSelected(DifficultyOption selectedItem, boolean isClicked) {
				if (isClicked) {
					// Only taps are saved, so the automatic choice never becomes the saved choice.
					SettingManager.getInstance(AchievementsAndRewardsActivity.this).putString("ChallengeDifficultyGroupGroupSelectedItem", selectedItem.getName());
				}
				showAchievement(selectedItem.getName(), isClicked);
			}
		};

		// An empty string means no level has been saved yet.
		String difficulty = SettingManager.getInstance(AchievementsAndRewardsActivity.this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
		if (difficulty.length() == 0) {
			if (PuzzleRepository.getInstance(AchievementsAndRewardsActivity.this).hasActiveChallenge(true)) {
				difficulty = PuzzleRepository.getInstance(AchievementsAndRewardsActivity.this).getActiveDifficulty();
			}
		}
		if (difficulty.length() == 0) {
			difficulty = SettingManager.getInstance(AchievementsAndRewardsActivity.this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
			if(difficulty.length() == 0) {
				if (PuzzleListDatabase.isInitialized()) {
					int completedPuzzles = PuzzleListDatabase.getExistingInstance().getPlayCount();
					if (completedPuzzles > 1500) {
						difficulty = "Master";
					} else if (completedPuzzles > 1000) {
						difficulty = "Professional";
					} else if (completedPuzzles > 500) {
						difficulty = "Advance";
					} else if (completedPuzzles > 250) {
						difficulty = "Intermediate";
					}  else {
						difficulty = "Beginner";
					}
				}else {
					difficulty = "Beginner";
				}
			}
		}

		selectDifficulty(difficultyOptions, selectionListener, difficulty);

		return difficulty;
	}


	/**
	 * Fades in the list and footer. It reloads the list only when showSubItems is true, then
	 * fetches the achievement for difficulty and fills the footer. The three click listeners are
	 * replaced on each call so they capture the achievement just loaded. Any exception, including
	 * one from a missing achievement, is only logged.
	 */
	final void showAchievement(String difficulty, boolean showSubItems){
		try {
			AlphaAnimation contentFadeInAnimation = new AlphaAnimation(0f, 1f);
			AlphaAnimation footerFadeInAnimation = new AlphaAnimation(0f, 1f);
			// The content fade lasts 600 ms and the footer fade 450 ms, so the footer settles
			// first.
			contentFadeInAnimation.setDuration(600);
			footerFadeInAnimation.setDuration(450);


			subItemsHolder.startAnimation(contentFadeInAnimation);
			footerHolder.startAnimation(footerFadeInAnimation);
			// listAdapter is null during the first call made from initViews.
			if(showSubItems && listAdapter != null){
				listAdapter.setItems(PuzzleRepository.getInstance(AchievementsAndRewardsActivity.this).getSubItems(difficulty, true));
				listAdapter.notifyDataSetChanged();
			}
			final Achievement achievement = PuzzleRepository.getInstance(AchievementsAndRewardsActivity.this).getAchievement(difficulty, true);
			if(achievement != null) {
				rewardImage.setImageResource(achievement.getImageResource());
				titleText.setText(AppUtils.fromHtml(achievement.getTitle(AchievementsAndRewardsActivity.this, difficulty)));
				descriptionText.setText(AppUtils.fromHtml(achievement.getDescription()));
				rewardText.setText(achievement.getRewardText(AchievementsAndRewardsActivity.this));
				startFromText.setText(AppUtils.fromHtml(achievement.getStartFromText(AchievementsAndRewardsActivity.this)));


				puzzleHistoryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showHistory(achievement);
					}});

				footerHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRewardConfirm(achievement);
					}
				});

				collectRewardButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRewardConfirm(achievement);
					}
				});
			}

			// A completed achievement makes the whole footer tappable for collection and swaps the
			// description for the alternate holder. It also replaces the reward text with the
			// collect-reward text.
			if(achievement.isCompleted()){
				footerHolder.setClickable(true);
				footerHolder.setBackgroundResource(R.drawable.square_button_frame_recommended);
				descriptionText.setVisibility(View.GONE);
				puzzleHistoryButton.setVisibility(View.GONE);
				startFromText.setVisibility(View.GONE);
				descriptionAltHolder.setVisibility(View.VISIBLE);
				collectRewardButton.setVisibility(View.VISIBLE);
				rewardText.setText(achievement.getCollectRewardText(AchievementsAndRewardsActivity.this));
			}else{
				footerHolder.setClickable(false);
				footerHolder.setBackgroundResource(R.drawable.radio_group_frame);
				descriptionText.setVisibility(View.VISIBLE);
				descriptionAltHolder.setVisibility(View.GONE);
				puzzleHistoryButton.setVisibility(View.VISIBLE);
				collectRewardButton.setVisibility(View.GONE);

				// With no completed puzzles, both the history button and the start-from text are
				// hidden.
				if(achievement.getCompletedPuzzles().size() == 0){
					puzzleHistoryButton.setVisibility(View.GONE);
					startFromText.setVisibility(View.GONE);
				}else{
					puzzleHistoryButton.setVisibility(View.VISIBLE);
					startFromText.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Called by VerifyChallengeTask before it shows any result; it switches the view mode to 0.
	 */
	final void clearLoading(){
		setViewMode(0);
	}

	/**
	 * The flag is the reverse of the loading overlay: visible=false shows the overlay and true
	 * hides it.
	 */
	private void setContentVisible(boolean visible){
		if(visible){
			setLoadingVisibility(View.INVISIBLE);
		}else{
			setLoadingVisibility(View.VISIBLE);
		}
	}

	/**
	 * A new dialog is built only while rewardDialog is null. onResult dismisses and clears it, and
	 * onCancel clears it, so the next call builds a fresh one. Only the "Positive" result starts
	 * verification.
	 */
	public void showRewardConfirm(final Achievement achievement){
		if(achievement == null) return;
		if(rewardDialog == null) {
			boolean showCloseButton = true;
			rewardDialog = new MessageDialog(this, showCloseButton, new MessageDialog.Listener() {
				@Override
				public void onResult(String resultName) {
					if (rewardDialog != null) {
						if (resultName.equalsIgnoreCase("Positive")) {
							verifyChallenge(achievement);
						}

						rewardDialog.dismiss();
						rewardDialog = null;
					}
				}

				@Override
				public void onCancel() {
					rewardDialog = null;
				}
			});
			rewardDialog.setContent(R.string.challenge_completed, R.drawable.ic_achievements_alt_white_48dp, R.string.collect_challenge_reward_message, R.string.collect_reward, R.drawable.ic_puzzle_gold_coin_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
		}

		// The first replace wraps the XX placeholder in a gold font tag and newlines become <br
		// />. The second replace then puts the amount inside the tag, so "Get XX coins" with 300
		// becomes "Get <font color=#fad100>300</font> coins".
		String rewardMessage = getResources().getString(R.string.collect_challenge_reward_message).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(achievement.getRewardAmount()));
		String rewardFooter = getResources().getString(R.string.collect_challenge_reward_footer_message);
		rewardDialog.setMessage(rewardMessage);
		rewardDialog.setSubMessage(rewardFooter);
		rewardDialog.show();
	}


	/**
	 * Passes the completed puzzles and the achievement's start and end times to the reused history
	 * dialog.
	 */
	public void showHistory(Achievement achievement){
		if(achievement == null) return;
		historyDialog.showHistory(achievement.getCompletedPuzzles(), achievement.getStartTime(), achievement.getEndTime());
		historyDialog.show();
	}


	/**
	 * The slide-right transition is set right after finish so it applies to this exit.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Target of the list fade and anchor for the coin and flying-item animations in
	 * VerifyChallengeTask.
	 */
	LinearLayout subItemsHolder;
	private RecyclerView subItemsList;
	private AchievementSubItemAdapter listAdapter;
	private CustomLinearLayoutManager layoutManager;
	/**
	 * Handed to syncPurchasesAndProgress. When the sync reports back, it posts VerifyChallengeTask
	 * on the activity's handler 100 ms later, so verification runs on that handler's thread.
	 * Exceptions from posting are logged.
	 */
	private class ChallengeVerifyCallback implements ResultCallback{
		final AchievementsAndRewardsActivity activity;
		final Achievement achievement;


		ChallengeVerifyCallback(AchievementsAndRewardsActivity activity, Achievement achievement){
			this.activity = activity;
			this.achievement = achievement;
		}
		@Override
		public void onResult(Object sender) {
			try {
				activity.handler.postDelayed(new VerifyChallengeTask(ChallengeVerifyCallback.this), 100);
			}catch (Exception e){
				AppUtils.logException(e);
			}
        }

		private class VerifyChallengeTask implements Runnable{
			final ChallengeVerifyCallback callback;
			@Override
			public void run() {
				// Clears the loading state first, then re-checks the challenge through the
				// repository. An invalid challenge logs code 10001, shows a 6-second message,
				// refreshes the footer and stops. Otherwise it awards the reward stamped with the
				// current time in milliseconds. A refused award logs code 10002 and shows a
				// different message.
				try{
					callback.activity.clearLoading();
					AppUtils.logDebug("AchievementsAndRewardsActivity", "need to verify the challenge..");
					if(!PuzzleRepository.getInstance(callback.activity).isChallengeValid(callback.achievement.getDifficulty(), true)) {
						callback.activity.logEvent("invalid_challenge", "10001");
						AppUtils.logDebug("AchievementsAndRewardsActivity", "Challenge is not valid 10001..");
						callback.activity.showMessage(R.string.unable_to_verify_achievement_1, 6000L);
						callback.activity.showAchievement(callback.achievement.getDifficulty(), true);
						return;
					}

					boolean collected = PuzzleListDatabase.getInstance(callback.activity).awardAchievement(callback.achievement.getRewardAmount(), callback.achievement.getDifficulty(), new Date().getTime());
					if(collected){
						callback.activity.playFeedback(75L,  "coin_purchase");

						// The tiers use different cut-offs. For 600 coins: duration 850 ms, 100
						// animated coins, 7 flying items for 950 ms. For 220 coins: duration 750
						// ms (cut-off 200), but only 50 coins and 3 items, because those use a 250
						// cut-off.
						int count = callback.achievement.getRewardAmount();
						long animDuration;
						if(count >= 1000){
							animDuration = 950L;
						}else{
							animDuration = count >= 500 ? 850 : count >= 200 ? 750 : 650;
						}
						callback.activity.animateCoins(callback.activity.subItemsHolder, count >= 1000 ? 150 : count >= 500 ? 100: count >= 250 ? 75 :50,  animDuration, false);

						int flyingItemCount = count >= 1000 ? 10 : count >= 500 ? 7 : count >= 250 ? 5 :3;
						callback.activity.showFlyingItemsAnimation(callback.activity.subItemsHolder, flyingItemCount, R.drawable.ic_achievements_alt_96dp, animDuration + 100L);

						// Refreshes the on-screen coin total only after a successful award.
						callback.activity.updateCoinCounter(true);
					}else{
						callback.activity.logEvent("invalid_challenge", "10002");
						AppUtils.logDebug("AchievementsAndRewardsActivity", "Challenge is not valid 10002..");
						callback.activity.showMessage(R.string.unable_to_verify_achievement_2, 6000L);

					}
					// Reached after both a successful and a refused award, so the footer always
					// shows the achievement's new state.
					callback.activity.showAchievement(callback.achievement.getDifficulty(), true);
				}catch (Exception e){
					AppUtils.logException(e);
				}
			}
			private VerifyChallengeTask(ChallengeVerifyCallback callback){
				this.callback = callback;
			}
		}
    }

	/**
	 * clicked is false for the programmatic selection in selectDifficulty and true for taps.
	 */
	public interface DifficultySelectionListener{
		void onSelected(DifficultyOption viewContainer, boolean clicked);
	}


	/**
	 * Pairs a tab view with its level name; the name is what gets matched, saved and passed to the
	 * repository.
	 */
	public class DifficultyOption{
		private View view;
		private String name;
		DifficultyOption(View view, String name){
			this.view = view;
			this.name = name;
		}

		String getName(){
			return name;
		}

		View getView(){return view;}
	}
}
