/*
 * Shows one couple avatar in a dialog with a title, both images, a favorite toggle and a download
 * button, and reports those two actions to an ActionListener that the host supplies. newInstance
 * puts the avatar and the initial favorite flag in the argument Bundle. onCreate reads them and
 * then lets saved state override the flag, so a toggle survives recreation. The host drives
 * download progress through setLoadingState, which stores a flag and a message and applies them
 * whenever the views exist. onDestroyView clears the view references, so later calls only update
 * the stored state.
 */
package com.ixsarix.xyzj.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.ixsarix.xyzj.R;
import com.ixsarix.xyzj.model.CoupleAvatar;

import app.core.UrlUtils;

/**
 * 情侣头像详情对话框：显示两张头像，可收藏/取消收藏和下载
 */
public class CoupleAvatarDialogFragment extends DialogFragment {

    /**
     * Bundle keys; ARG_FAVORITE is also the key under which the current flag is saved and
     * restored.
     */
    private static final String ARG_AVATAR = "arg_avatar";
    private static final String ARG_FAVORITE = "arg_favorite";

    /** 对话框操作回调 */
    public interface ActionListener {
        /**
         * Receives this dialog so the host can call setLoadingState on it while the download runs.
         */
        void onDownload(CoupleAvatar avatar, CoupleAvatarDialogFragment dialog);

        /**
         * Called after the local flag and the button label have already flipped; favorite is the
         * new value.
         */
        void onFavoriteChanged(CoupleAvatar avatar, boolean favorite);
    }

    private CoupleAvatar avatar;
    /**
     * Decides the button label: it starts from the argument, is overridden by saved state, and is
     * toggled by each click.
     */
    private boolean favorite;
    private ActionListener listener;

    /**
     * Kept in fields so that state set before onViewCreated, or while no view exists, is applied
     * once a view is created.
     */
    private boolean loading;
    private String statusMessage;

    private Button favoriteButton;
    private Button downloadButton;
    private TextView statusView;

    public static CoupleAvatarDialogFragment newInstance(CoupleAvatar avatar, boolean favorite) {
        CoupleAvatarDialogFragment fragment = new CoupleAvatarDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_AVATAR, avatar);
        args.putBoolean(ARG_FAVORITE, favorite);
        fragment.setArguments(args);
        return fragment;
    }

    /** The listener is not kept across recreation; the host sets it again when it shows the dialog. */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Disables the download button while loading and shows the message in the status line. Works
     * before the view exists: the state is applied when the view is created.
     */
    public void setLoadingState(boolean loading, String message) {
        this.loading = loading;
        this.statusMessage = message;
        applyLoadingState();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            avatar = (CoupleAvatar) args.getSerializable(ARG_AVATAR);
            favorite = args.getBoolean(ARG_FAVORITE, false);
        }
        // The saved flag wins over the argument; if the key is missing, the value read from the
        // argument is kept.
        if (savedInstanceState != null) {
            favorite = savedInstanceState.getBoolean(ARG_FAVORITE, favorite);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title bar; the feature has to be requested before the dialog's
        // content view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_couple_avatar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.dialog_title);
        ImageView maleImage = view.findViewById(R.id.dialog_male_image);
        ImageView femaleImage = view.findViewById(R.id.dialog_female_image);
        favoriteButton = view.findViewById(R.id.dialog_favorite_button);
        downloadButton = view.findViewById(R.id.dialog_download_button);
        statusView = view.findViewById(R.id.dialog_status);

        String text = avatar != null ? avatar.getTitle() : null;
        // A null or empty avatar title falls back to the default title string resource.
        title.setText(TextUtils.isEmpty(text) ? getString(R.string.home_dialog_default_title) : text);
        loadImage(maleImage, avatar != null ? avatar.getMaleImageUrl() : null);
        loadImage(femaleImage, avatar != null ? avatar.getFemaleImageUrl() : null);

        // Flips the local flag first so the label changes at once, then notifies the listener;
        // with no listener the change stays only in this dialog.
        favoriteButton.setOnClickListener(v -> {
            favorite = !favorite;
            updateFavoriteButton();
            if (listener != null) {
                listener.onFavoriteChanged(avatar, favorite);
            }
        });
        // The button does not change the loading state itself; that happens only when the host
        // calls setLoadingState.
        downloadButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDownload(avatar, this);
            }
        });
        // Applies the favorite flag and any loading state that were set before this view existed.
        updateFavoriteButton();
        applyLoadingState();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Takes 90% of the screen width; for example, a 1080-pixel-wide screen gives a
            // 972-pixel dialog, and the height follows the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_FAVORITE, favorite);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these null, updateFavoriteButton and applyLoadingState skip the views until
        // onViewCreated assigns them again.
        favoriteButton = null;
        downloadButton = null;
        statusView = null;
    }

    /**
     * Glide.with(this) ties the request to this fragment's lifecycle.
     */
    private void loadImage(ImageView view, String url) {
        Glide.with(this)
                .load(UrlUtils.resolveUrl(url))
                .centerCrop()
                .placeholder(R.drawable.wallpaper_placeholder)
                .into(view);
    }

    private void updateFavoriteButton() {
        if (favoriteButton != null) {
            favoriteButton.setText(favorite ? R.string.unfavorite : R.string.favorite);
        }
    }

    /**
     * Download stays disabled while loading is true; a null or empty message hides the status
     * line, and any other message is shown.
     */
    private void applyLoadingState() {
        if (downloadButton != null) {
            downloadButton.setEnabled(!loading);
        }
        if (statusView != null) {
            statusView.setText(statusMessage);
            statusView.setVisibility(TextUtils.isEmpty(statusMessage) ? View.GONE : View.VISIBLE);
        }
    }
}
