/*
 * Lists image and video files found anywhere under Storage.rootPath in a three-column grid, newest
 * first. Tapping a cell toggles it in the selection and switches on select mode. The share menu
 * item works in steps: it enters select mode, then warns when nothing is chosen, then hands the
 * chosen files to a PhoneShareView overlay. That overlay is created over the activity's content
 * frame the first time it is needed. Back hides the overlay, or else leaves select mode.
 * Thumbnails finishing in the shared ThumbnailLoader redraw the grid while the view is attached.
 */
package com.car.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.car.common.ThumbnailLoader;
import com.car.common.util.FileTypes;
import com.car.control.browser.FileGridView;
import com.car.control.browser.PhoneShareView;
import com.car.control.browser.PhotoItem;
import com.car.control.share.PhotoGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The photos and videos the app keeps on the phone, newest first. A tap or the share item starts
 * select mode; share with files selected shows the share overlay for them.
 */
public class PhoneFilesView extends IPagerView implements ThumbnailLoader.ThumbnailListener {
    /**
     * This is the same list the adapter reads, so it is changed in place and then
     * notifyDataSetChanged is called rather than being replaced.
     */
    private final List<PhotoItem> files = new ArrayList<PhotoItem>();
    /**
     * PhotoItem does not override equals or hashCode, so membership is by object identity. Items
     * from an earlier scan never match new ones, which is why refresh clears this set.
     */
    private final Set<PhotoItem> selected = new HashSet<PhotoItem>();
    private final FileGridView gridView;
    private final PhotoGridAdapter adapter;
    private boolean selectMode = false;
    private PhoneShareView shareView;
    private View curView;

    public PhoneFilesView(Context context) {
        super(context);
        gridView = new FileGridView(context);
        gridView.setNumColumns(3);
        adapter = new PhotoGridAdapter(context, files) {
            @Override
            protected boolean isChecked(int position) {
                // The adapter asks this for each cell's checked state, so cells show as checked
                // exactly when their item is in the selection.
                return selected.contains(files.get(position));
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoItem item = files.get(position);
                // remove returns false when the item was not selected, so one tap toggles it
                // either way.
                if (!selected.remove(item)) {
                    selected.add(item);
                }
                // Entering select mode does not clear the selection, so the first tap both starts
                // the mode and selects the tapped file.
                if (!selectMode) {
                    setSelectMode(true);
                }
                adapter.notifyDataSetChanged();
            }
        });
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Lists the photos and videos under Storage's root again. */
    public void refresh() {
        files.clear();
        selected.clear();
        collect(new File(Storage.rootPath));
        // Sorts by modification time in descending order. Because b is compared to a, a file
        // changed at 2000 ms comes before one changed at 1000 ms.
        Collections.sort(files, new Comparator<PhotoItem>() {
            @Override
            public int compare(PhotoItem a, PhotoItem b) {
                return Long.compare(b.modifiedTime, a.modifiedTime);
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void collect(File dir) {
        File[] list = dir.listFiles();
        // listFiles gives null for a path that is not a readable directory, such as a missing root
        // folder. The scan then simply adds nothing.
        if (list == null) {
            return;
        }
        for (File file : list) {
            // Hidden entries, both files and folders, are skipped along with everything inside
            // them.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file);
                continue;
            }
            int type = FileTypes.getFileType(file.getName());
            if (type == FileTypes.FILE_TYPE_IMAGE || type == FileTypes.FILE_TYPE_VIDEO) {
                PhotoItem item = new PhotoItem(file.getName(), false);
                // The trailing "/" is needed because getPath joins folderPath and name with no
                // separator of its own.
                item.folderPath = file.getParent() + "/";
                item.size = file.length();
                item.modifiedTime = file.lastModified();
                item.fileType = type;
                files.add(item);
            }
        }
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Leaving select mode always drops the selection. The menu is rebuilt so the share item
        // reflects the new state.
        if (!selectMode) {
            selected.clear();
        }
        adapter.notifyDataSetChanged();
        BaseActivity.invalidateOptionsMenu(this);
    }

    public void setShareView(PhoneShareView shareView) {
        this.shareView = shareView;
        // Links the overlay back to this view so the overlay can reach the list.
        shareView.setPhoneFilesView(this);
    }

    /** The overlay shown over the list, if any; back hides it first. */
    public void setCurPhoneFilesView(View view) {
        curView = view;
    }

    /** Hides the overlay or leaves select mode; false when there was nothing to go back from. */
    public boolean handleBack() {
        // An open overlay is closed first and select mode ends with it, so one back press from the
        // share overlay returns to the plain list.
        if (curView != null) {
            curView.setVisibility(INVISIBLE);
            curView = null;
            setSelectMode(false);
            return true;
        }
        if (selectMode) {
            setSelectMode(false);
            return true;
        }
        return false;
    }

    /** As a tab the list is read each time the tab is shown. */
    @Override
    public void onResume() {
        refresh();
        CarControlActivity.showFirstGuide(this, R.id.phone_cling);
    }

    @Override
    public boolean onBackPressed() {
        return handleBack();
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_phone_file);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, R.id.phone_file_share, Menu.NONE, R.string.post_image_video_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.phone_file_share) {
            return false;
        }
        // The first press only enters select mode, a press with nothing selected shows a toast,
        // and only a press with a selection opens the overlay.
        if (!selectMode) {
            setSelectMode(true);
        } else if (selected.isEmpty()) {
            Toast.makeText(getContext(), R.string.msg_input_photo_limit, Toast.LENGTH_SHORT).show();
        } else {
            showShareView();
        }
        return true;
    }

    private void showShareView() {
        if (shareView == null) {
            // As a tab there is no activity to add the overlay, so it goes over the content frame.
            Activity activity = BaseActivity.getActivity(this);
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            PhoneShareView view = new PhoneShareView(activity);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            setShareView(view);
        }
        ArrayList<File> shareFiles = new ArrayList<File>();
        int type = -1;
        // Walks the full list rather than the set, so the shared files keep the list's
        // newest-first order.
        for (PhotoItem item : files) {
            if (selected.contains(item)) {
                shareFiles.add(new File(item.getPath()));
                // The type stays that of the first file while every file matches it. For example,
                // two photos give the image type, while a photo plus a video gives
                // FILE_TYPE_UNKNOWN.
                type = type == -1 || type == item.fileType ? item.fileType : FileTypes.FILE_TYPE_UNKNOWN;
            }
        }
        shareView.setShareData(FileTypes.getType(type), shareFiles);
        shareView.setVisibility(VISIBLE);
        shareView.bringToFront();
        setCurPhoneFilesView(shareView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view listens to the loader only while it is attached to a window;
        // onDetachedFromWindow removes it again.
        ThumbnailLoader.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ThumbnailLoader.getInstance().removeListener(this);
    }

    @Override
    public void onThumbnailLoaded(String folderPath, String cacheKey, int style, Bitmap bitmap) {
        // Any loaded thumbnail redraws the whole grid, whatever folder or key it belongs to.
        adapter.notifyDataSetChanged();
    }
}
