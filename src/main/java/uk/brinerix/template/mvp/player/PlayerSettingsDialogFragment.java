/*
 * A settings dialog built from the player it is given: each group of the player's settings that
 * has entries becomes a title and a set of radio buttons, and a close button dismisses it. The
 * player is passed to newInstance and kept in a field rather than in the arguments, so onCreate
 * dismisses the dialog when that field is empty. When a button is checked, its entry is marked
 * selected, and for the captions group the listener found by getSubTitleListener is told. The
 * three closed-caption methods pass straight through to the player and do nothing without one.
 */
package uk.brinerix.template.mvp.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import uk.brinerix.multiplayerview.MultiPlayerView;
import uk.brinerix.multiplayerview.data.models.AudioTrackGroupSettings;
import uk.brinerix.multiplayerview.data.models.CaptionsGroupSettings;
import uk.brinerix.multiplayerview.data.models.PlayerEntrySettings;
import uk.brinerix.multiplayerview.data.models.PlayerGroupCollectionSettings;
import uk.brinerix.multiplayerview.data.models.PlayerGroupSettings;
import uk.brinerix.template.R;
import uk.brinerix.template.mvp.base.BasePresenter;

/**
 * The player's settings: the choices that the video playing has (its subtitles, audio tracks and
 * playback speeds, as the player lists them), each group with its current choice checked; picking
 * another makes it the player's. The screen that opened it hears each subtitles change through
 * {@link SubTitleListener} when it implements it.
 */
public class PlayerSettingsDialogFragment extends DialogFragment {

    /**
     * Called only when a captions choice becomes checked, never when one is unchecked or when the
     * dialog first shows the current choice.
     */
    public interface SubTitleListener {
        void subTitleOptionsSelected();
    }

    private MultiPlayerView playerView;

    /**
     * The player goes into a field rather than into the arguments bundle, which is why onCreate
     * checks it for null.
     */
    public static PlayerSettingsDialogFragment newInstance(@NonNull MultiPlayerView playerView) {
        PlayerSettingsDialogFragment fragment = new PlayerSettingsDialogFragment();
        fragment.playerView = playerView;
        return fragment;
    }

    public boolean isClosedCaptioningEnabled() {
        // Boolean.TRUE.equals gives false for any result other than true, and a missing player
        // also gives false.
        return playerView != null && Boolean.TRUE.equals(playerView.isSubtitlesEnabled());
    }

    public void showClosedCaption() {
        if (playerView != null) {
            playerView.showSubtitles();
        }
    }

    public void hideClosedCaption() {
        if (playerView != null) {
            playerView.hideSubtitles();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is created, for the style and the missing
        // title to take effect.
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);
        // The player is not kept across a re-creation of the screen.
        if (playerView == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_player_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BasePresenter presenter = BasePresenter.getInstance();
        ((TextView) view.findViewById(R.id.player_settings_title))
                .setText(presenter.loadString(getString(R.string.player_settings_title)));

        LinearLayout groups = view.findViewById(R.id.player_settings_groups);
        // Without a player or its settings, no groups are added and only the title and the close
        // button show.
        PlayerGroupCollectionSettings settings = playerView != null ? playerView.getPlayerGroupCollectionSettings() : null;
        if (settings != null) {
            for (PlayerGroupSettings<?> group : settings.getPlayerGroupSettingsList()) {
                // Groups with no entries are skipped, so a title never shows with no choices under
                // it.
                if (group.getHasEntrySettings()) {
                    addGroup(groups, group, presenter);
                }
            }
        }

        Button close = view.findViewById(R.id.close_bt);
        close.setText(presenter.loadString(getString(R.string.btn_close)));
        close.setOnClickListener(v -> dismiss());
    }

    private void addGroup(LinearLayout groups, PlayerGroupSettings<?> group, BasePresenter presenter) {
        int textColor = ContextCompat.getColor(requireContext(), R.color.text_color_primary);
        // The group's type picks its title: captions groups get the subtitles title, audio track
        // groups get the audio title, and every other group gets the speed title.
        boolean subtitles = group instanceof CaptionsGroupSettings;
        TextView title = new TextView(requireContext());
        title.setText(presenter.loadString(getString(subtitles ? R.string.subtitles_settings_title
                : group instanceof AudioTrackGroupSettings ? R.string.audio_settings_title : R.string.speed_settings_title)));
        title.setTextColor(textColor);
        // This turns 12 dp of top padding into pixels; at a density of 2.0 that is 24 px.
        title.setPadding(0, Math.round(12 * getResources().getDisplayMetrics().density), 0, 0);
        groups.addView(title);

        RadioGroup choices = new RadioGroup(requireContext());
        // The RadioGroup keeps one button checked, so checking a new button unchecks the previous
        // one.
        groups.addView(choices);
        for (PlayerEntrySettings entry : group.getPlayerEntrySettingsList()) {
            RadioButton choice = new RadioButton(requireContext());
            choice.setText(entry.getDisplayName());
            choice.setTextColor(textColor);
            choices.addView(choice);
            // The current choice is checked before its listener is attached, so showing it does
            // not update the entry or notify anyone.
            choice.setChecked(entry.isSelected());
            choice.setOnCheckedChangeListener((button, isChecked) -> {
                // When another button in the group is checked, the previous one is unchecked and
                // also fires this listener with false; returning here means only the newly checked
                // entry is updated.
                if (!isChecked) {
                    return;
                }
                entry.updateIsSelected(true);
                // The listener is looked up on every change instead of being stored, so it always
                // comes from the current parent fragment or activity.
                SubTitleListener listener = getSubTitleListener();
                if (subtitles && listener != null) {
                    listener.subTitleOptionsSelected();
                }
            });
        }
    }

    @Nullable
    private SubTitleListener getSubTitleListener() {
        // If both the parent fragment and the activity implement the listener, the parent fragment
        // is used.
        if (getParentFragment() instanceof SubTitleListener) {
            return (SubTitleListener) getParentFragment();
        }
        if (getActivity() instanceof SubTitleListener) {
            return (SubTitleListener) getActivity();
        }
        return null;
    }
}
