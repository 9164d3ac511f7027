/*
 * Builds the profile tab: a greeting and a bio from a fixed sample user, a vertical menu of five
 * entries, and two text links. Menu ids 1 to 4 open the settings, favorites, feedback and privacy
 * screens, and id 5 shows its value in a toast. Both text links open the privacy-policy screen,
 * passing a page address and a title as extras.
 */
package com.ixsarix.xyzj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsarix.xyzj.FavoritesActivity;
import com.ixsarix.xyzj.FeedbackActivity;
import com.ixsarix.xyzj.PrivacyPolicyActivity;
import com.ixsarix.xyzj.SettingsActivity;
import com.ixsarix.xyzj.adapter.MenuItemAdapter;
import com.ixsarix.xyzj.model.MenuItem;
import com.ixsarix.xyzj.model.User;

import java.util.ArrayList;
import java.util.List;

import com.ixsarix.xyzj.R;

public class ProfileFragment extends Fragment {

    public ImageView ivAvatar;
    public TextView tvNickname;
    public TextView tvBio;
    public RecyclerView rvMenu;
    public MenuItemAdapter menuAdapter;

    public TextView tvPrivacy;
    public TextView tvAgreement;

    public User user;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. The views must be bound before showUser and setupMenu use them, and
        // setupMenu must create menuAdapter before loadMenu fills it.
        bindViews(view);
        showUser();
        setupMenu();
        loadMenu();
    }

    private void bindViews(View v) {
        ivAvatar = v.findViewById(R.id.ivAvatar);
        tvNickname = v.findViewById(R.id.tvNickname);
        tvBio = v.findViewById(R.id.tvBio);
        rvMenu = v.findViewById(R.id.rvMenu);

        tvPrivacy = v.findViewById(R.id.tvPrivacy);
        tvAgreement = v.findViewById(R.id.tvAgreement);

        // The privacy link and the agreement link open the same activity and differ only in the
        // page and title they pass.
        tvPrivacy.setOnClickListener(view -> openWebPage(
                "http://app.example/api/privacy/index.html",
                getString(R.string.privacy_policy_title)
        ));

        tvAgreement.setOnClickListener(view -> openWebPage(
                "http://app.example/api/privacy/user-agreement.html",
                getString(R.string.privacy_agreement_title)
        ));
    }

    public final void showUser() {
        user = createSampleUser();
        // The nickname is shown after the prefix "HI! ".
        String showName = "HI! " + user.getNickname();
        tvNickname.setText(showName);
        tvBio.setText(user.getBio());
    }

    public final void setupMenu() {
        rvMenu.setLayoutManager(new LinearLayoutManager(getContext()));
        menuAdapter = new MenuItemAdapter();
        rvMenu.setAdapter(menuAdapter);

        menuAdapter.setOnItemClickListener(this::onMenuItemClick);
    }

    public final void loadMenu() {
        List<MenuItem> items = buildMenuItems();
        menuAdapter.setData(items);
    }

    /**
     * Every argument is fixed except the last, which is the current time. Nothing is read from an
     * account or from storage.
     */
    public final User createSampleUser() {
        return new User(
                1L,
                "user123",
                "下午好",
                "https://via.placeholder.com/80/9C27B0/FFFFFF?text=User",
                "欢迎您到来,从这里发现您喜爱的壁纸图片,也可以动作作属于自己的壁纸哦!",
                1000,
                500,
                2000,
                "1.0",
                true,
                System.currentTimeMillis()
        );
    }

    /**
     * These ids must match the cases in onMenuItemClick. The fifth item also carries "1.0" as its
     * value, which the version toast displays.
     */
    public final List<MenuItem> buildMenuItems() {
        List<MenuItem> list = new ArrayList<>();
        list.add(new MenuItem(1, "我的设置", R.drawable.ic_settings));
        list.add(new MenuItem(2, "我喜欢的", R.drawable.ic_favorite_border_round));
        list.add(new MenuItem(3, "意见反馈", R.drawable.ic_feedback));
        list.add(new MenuItem(4, "隐私策略", R.drawable.ic_privacy));
        list.add(new MenuItem(5, "当前版本", R.drawable.ic_info, "1.0", false));
        return list;
    }

    /**
     * Dispatches on the item id, and an id with no case does nothing. Cases 1 to 4 start an
     * activity only while the fragment has a context.
     */
    public final void onMenuItemClick(MenuItem item) {
        switch (item.getId()) {
            case 1:
                if (getContext() != null) {
                    startActivity(new Intent(getContext(), SettingsActivity.class));
                }
                break;
            case 2:
                if (getContext() != null) {
                    startActivity(new Intent(getContext(), FavoritesActivity.class));
                }
                break;
            case 3:
                if (getContext() != null) {
                    startActivity(new Intent(getContext(), FeedbackActivity.class));
                }
                break;
            case 4:
                if (getContext() != null) {
                    startActivity(new Intent(getContext(), PrivacyPolicyActivity.class));
                }
                break;
            case 5:
                // Shows the value stored on the item, which is "1.0" as built in buildMenuItems.
                Toast.makeText(getContext(), "当前版本: " + item.getValue(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Both text links end up here. The page goes in extra_url and its title in extra_title. Menu
     * id 4 opens the same activity without these extras.
     */
    public final void openWebPage(String url, String title) {
        Context ctx = getContext();
        if (ctx == null) return;

        Intent intent = new Intent(ctx, PrivacyPolicyActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        startActivity(intent);
    }
}
