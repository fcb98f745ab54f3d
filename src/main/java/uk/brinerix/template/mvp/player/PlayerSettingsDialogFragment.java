package uk.brinerix.template.mvp.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import uk.brinerix.multiplayerview.MultiPlayerView;
import uk.brinerix.template.R;
import uk.brinerix.template.mvp.base.BasePresenter;

/**
 * The player's settings: the subtitles (closed captions) of the video playing, on or off. The
 * screen that opened it hears each change through {@link SubTitleListener} when it implements it.
 */
public class PlayerSettingsDialogFragment extends DialogFragment {

    public interface SubTitleListener {
        void subTitleOptionsSelected();
    }

    private MultiPlayerView playerView;

    public static PlayerSettingsDialogFragment newInstance(@NonNull MultiPlayerView playerView) {
        PlayerSettingsDialogFragment fragment = new PlayerSettingsDialogFragment();
        fragment.playerView = playerView;
        return fragment;
    }

    public boolean isClosedCaptioningEnabled() {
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

        SwitchCompat subtitles = view.findViewById(R.id.subtitles_switch);
        subtitles.setText(presenter.loadString(getString(R.string.subtitles_key)));
        subtitles.setEnabled(playerView != null && playerView.getHasSubtitles());
        subtitles.setChecked(isClosedCaptioningEnabled());
        subtitles.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                showClosedCaption();
            } else {
                hideClosedCaption();
            }
            SubTitleListener listener = getSubTitleListener();
            if (listener != null) {
                listener.subTitleOptionsSelected();
            }
        });

        Button close = view.findViewById(R.id.close_bt);
        close.setText(presenter.loadString(getString(R.string.btn_close)));
        close.setOnClickListener(v -> dismiss());
    }

    @Nullable
    private SubTitleListener getSubTitleListener() {
        if (getParentFragment() instanceof SubTitleListener) {
            return (SubTitleListener) getParentFragment();
        }
        if (getActivity() instanceof SubTitleListener) {
            return (SubTitleListener) getActivity();
        }
        return null;
    }
}
