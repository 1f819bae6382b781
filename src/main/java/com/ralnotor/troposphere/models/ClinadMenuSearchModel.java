/*
 * A single shared list adapter that turns a staged list of search entries into the flat row list a
 * ListView shows. Callers put single items or ArrayLists of items into struct, then call rebuild,
 * which copies them in order into items and notifies observers; clear empties both lists. Each
 * entry is a ClinadMenuSearchItem subclass that reports its own view type (0 result, 1 header, 2
 * show-more) and builds its own row from one shared layout, styled by values from a settings
 * JSONObject. Result rows load a remote icon through the web cache image loader and restyle
 * themselves in the load callback.
 */
package com.ralnotor.troposphere.models;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.android.volley.toolbox.NetworkImageView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.jsonmap.JSONObject;

public class ClinadMenuSearchModel extends BaseAdapter {

    /**
     * Flattened rows the adapter serves; only rebuild and clear change it, so edits to struct stay
     * invisible until rebuild runs.
     */
    private final ArrayList<ClinadMenuSearchItem> items;
    /**
     * Ordered mix of single items and ArrayLists of items; rebuild skips entries of any other
     * type.
     */
    private final ArrayList<Object> struct;

    /**
     * Private so the only instance is the one held by ModelHolder.
     */
    private ClinadMenuSearchModel() {
        items = new ArrayList<>();
        struct = new ArrayList<>();
    }

    /**
     * The JVM initializes ModelHolder once, on the first call here, so every caller shares one
     * model.
     */
    public static ClinadMenuSearchModel getInstance() {
        return ModelHolder.model;
    }

    public void addItemToStruct(Object item) {
        struct.add(item);
    }

    public void removeItemFromStruct(Object item) {
        // Removes only the first entry equal to item; for an ArrayList, equality compares
        // contents, not identity.
        struct.remove(item);
    }

    public void rebuild() {
        items.clear();
        // Order is kept and lists are expanded one level: struct [header, [r1, r2], more] becomes
        // items [header, r1, r2, more].
        for (Object obj : struct) {
            if (obj instanceof ClinadMenuSearchItem) {
                items.add((ClinadMenuSearchItem) obj);
            } else if (obj instanceof ArrayList) {
                //noinspection unchecked
                ArrayList<ClinadMenuSearchItem> list = (ArrayList<ClinadMenuSearchItem>) obj;
                items.addAll(list);
            }
        }
        // Without this notification an attached ListView would keep drawing the old rows.
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        struct.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type picks which recycled views the ListView may pass back, so each value must stay
        // below getViewTypeCount.
        return items.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three item types: result 0, header 1, show-more 2.
        return 3;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored, because the framework's observable throws on unregistering
        // null.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids; every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each item builds its own row; since views are recycled per type, convertView is null or
        // a row of the same kind.
        return items.get(position).getView(convertView, parent);
    }

    private static final class ModelHolder {
        public static final ClinadMenuSearchModel model = new ClinadMenuSearchModel();
    }

    /**
     * Base for every row type; subclasses set itemView or moreView to mark result and show-more
     * rows, and each instance owns its own LayoutParams, so changing params changes only that
     * item's rows.
     */
    public static abstract class ClinadMenuSearchItem {
        boolean itemView;
        boolean moreView;
        protected AbsListView.LayoutParams params = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        protected final Drawable background;
        protected JSONObject settings;

        ClinadMenuSearchItem(Drawable background, JSONObject settings) {
            this.background = background;
            this.settings = settings;
        }

        public abstract int getType();

        public abstract View getView(final View convertView, final ViewGroup parent);

        /**
         * Only result items carry a target URL; headers and show-more rows return null.
         */
        public String getUrl() {
            return null;
        }

        public boolean isItemView() {
            return itemView;
        }

        public boolean isMoreView() {
            return moreView;
        }
    }

    public static class ClinadMenuSearchResultItem extends ClinadMenuSearchItem
            implements NetworkImageView.NetworkImageListener {
        protected String label;
        private final String url;
        private final String iconUrl;
        private String dateLabel;
        private final Html.ImageGetter imageGetter;

        public ClinadMenuSearchResultItem(Drawable background, JSONObject settings, JSONObject data,
                                          String baseUrl, Html.ImageGetter imageGetter) {
            super(background, settings);
            this.imageGetter = imageGetter;
            itemView = true;
            // Prefers _source.jump_url, falls back to the document _id, and resolves the result
            // against baseUrl.
            url = Utils.realUrl(data.searchString("_source.jump_url", data.searchString("_id")), baseUrl);
            label = data.searchString("_source.title");
            iconUrl = Utils.realUrl(data.searchString("_source.icon"));
            // The date is in seconds and becomes milliseconds; the long literal avoids int
            // overflow, since 3,000,000 * 1000 would exceed the int range.
            Integer date = data.searchInt("_source.date", null);
            if (date != null) {
                dateLabel = Utils.formatDate(new Date(date * 1000L));
            }
            // The injected img tag with src 'icon' is resolved through imageGetter when getView
            // parses the label as HTML.
            if (data.getJSONObject("_source").optBoolean("show_title_icon", false)) {
                label = "<img src='icon'>" + label;
            }
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row gets a ViewHolder that applies the settings-based styling once; a recycled
            // row reuses the holder stored in its tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.clinad_search_result_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                //noinspection ConstantConditions
                holder = (ViewHolder) convertView.getTag();
            }
            // Parsed as HTML so the optional title-icon tag becomes an image.
            holder.text.setText(Html.fromHtml(label, imageGetter, null));

            // the border color is set again once the icon has loaded
            holder.indicator.setBackgroundColor(Color.TRANSPARENT);

            if (iconUrl == null) {
                holder.rightIconParent.setVisibility(View.GONE);
            } else {
                // The loading indicator stays until imageLoaded hides it.
                holder.indicator.showIndicator();
                holder.rightIconParent.setVisibility(View.VISIBLE);
            }
            // The image listener and tag were set in the ViewHolder, so loading reports back to
            // imageLoaded with this row's holder.
            holder.rightIcon.setImageUrl(iconUrl, WebCache.getImageLoader());

            if (dateLabel != null) {
                holder.date.setText(dateLabel);
                holder.date.setVisibility(View.VISIBLE);
            } else {
                holder.date.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public void imageLoaded(NetworkImageView imageView, boolean fromCache) {
            // The tag set in the ViewHolder constructor links the image view back to its row's
            // parts.
            ViewHolder holder = (ViewHolder) imageView.getTag();
            holder.indicator.hideIndicator();
            // When fromCache is true the icon box is shown with the configured border color;
            // otherwise the whole icon box is hidden.
            if (fromCache) {
                holder.rightIconParent.setVisibility(View.VISIBLE);
                int color = settings.getInt("resultItemIconBorderColor");
                holder.indicator.setBackgroundColor(color);
            } else {
                holder.rightIconParent.setVisibility(View.GONE);
            }
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String getUrl() {
            return url;
        }

        /**
         * Holds the row's subviews and applies every padding, font and icon size from settings
         * once, when the row is inflated.
         */
        private class ViewHolder {
            TextView text;
            NetworkImageView rightIcon;
            IndicatorContainer indicator;
            View rightIconParent;
            TextView date;

            public ViewHolder(View view) {
                // These values are cast straight to Integer, so the settings must hold Integer
                // objects under these keys.
                view.setPadding(0, ((Integer) settings.get("resultItemVerticalPadding")), 0,
                        ((Integer) settings.get("resultItemVerticalPadding")));
                text = view.findViewById(R.id.text);
                text.setGravity(GravityCompat.START);
                text.setVisibility(View.VISIBLE);
                text.setPadding(settings.getInt("resultItemLabelLeftMargin"), 0,
                        settings.getInt("resultItemLabelRightMargin"),
                        settings.getInt("resultItemLabelBottomMargin"));
                ((Font) settings.get("resultItemFont")).setFont(text);
                indicator = view.findViewById(R.id.right_icon_indicator);
                // The border width is used as padding on all four sides of the indicator, so the
                // colored background shows as a frame around the icon.
                int padding = settings.getInt("resultItemIconBorderWidth");
                indicator.setPadding(padding, padding, padding, padding);
                rightIconParent = view.findViewById(R.id.right_icon_parent);
                rightIconParent.setPadding(settings.optInt("resultItemIconLeftMargin"), 0,
                        settings.optInt("resultItemIconRightMargin"), 0);
                rightIcon = indicator.findViewById(R.id.right_icon);
                // The outer item becomes the image listener, and the holder is stored as the image
                // view's tag for imageLoaded to read.
                rightIcon.setImageListener(ClinadMenuSearchResultItem.this);
                rightIcon.setTag(this);
                indicator.getLayoutParams().width = ((Integer) settings.get("resultItemIconWidth"));
                indicator.getLayoutParams().height = ((Integer) settings.get("resultItemIconHeight"));
                date = view.findViewById(R.id.date);
                date.setPadding(settings.getInt("resultItemDateLabelLeftMargin"), 0,
                        settings.getInt("resultItemDateLabelRightMargin"),
                        settings.getInt("resultItemDateLabelBottomMargin"));
                ((Font) settings.get("dateLabelFont")).setFont(date);

                view.setLayoutParams(params);
                view.findViewById(R.id.left_icon).setVisibility(View.GONE);
                // A Drawable can belong to one view at a time, so each row gets a new instance
                // from the shared constant state; requireNonNull throws when the drawable has
                // none.
                Utils.setBackground(view, Objects.requireNonNull(background.getConstantState()).newDrawable());
            }
        }
    }

    /**
     * A row that stands for a section's extra results; callers can read its item list and section
     * name to expand it.
     */
    public static final class ClinadMenuSearchShowMoreItem extends ClinadMenuSearchItem {
        private final String label;

        private final ArrayList<ClinadMenuSearchItem> items;
        private final String sectionName;

        public ClinadMenuSearchShowMoreItem(Drawable background, JSONObject settings, String label,
                                            ArrayList<ClinadMenuSearchItem> items, String sectionName) {
            super(background, settings);
            moreView = true;
            // The configured height is fixed on this item's own LayoutParams and applied to its
            // row.
            params.height = (Integer) settings.get("showMoreHeight");
            this.label = label;
            this.items = items;
            this.sectionName = sectionName;
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            // Styling is applied only when inflating; the label is set on every call, so a
            // recycled row shows this item's text.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.clinad_search_result_item, parent, false);
                convertView.setPadding(0, 0, 0, 0);
                //noinspection deprecation
                Utils.setBackground(convertView, background);
                convertView.findViewById(R.id.left_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.right_icon_parent).setVisibility(View.GONE);
                convertView.findViewById(R.id.date).setVisibility(View.GONE);
                convertView.setLayoutParams(params);
                TextView text = convertView.findViewById(R.id.text);
                ((Font) settings.get("showMoreFont")).setFont(text);
                text.setGravity(Utils.getGravity((String) settings.get("showMoreTextAlign")));
                convertView.findViewById(R.id.text).setVisibility(View.VISIBLE);
            }
            ((TextView) convertView.findViewById(R.id.text)).setText(label);
            return convertView;
        }

        public ArrayList<ClinadMenuSearchItem> getItemList() {
            return items;
        }

        /**
         * Returns the same list as getItemList.
         */
        public ArrayList<ClinadMenuSearchItem> getItems() {
            return items;
        }

        public String getSectionName() {
            return sectionName;
        }
    }

    /**
     * Section header row with a left icon and a section name.
     */
    public static class ClinadMenuSearchHeaderItem extends ClinadMenuSearchItem {
        private final Drawable icon;
        private String sectionName;

        public ClinadMenuSearchHeaderItem(Drawable background, JSONObject settings, Drawable icon,
                                          String sectionName, boolean uppercase) {
            super(background, settings);
            this.icon = icon;
            if (uppercase) {
                // toUpperCase without arguments uses the default locale.
                this.sectionName = sectionName.toUpperCase();
            } else {
                this.sectionName = sectionName;
            }
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            // Like the other row types, styling is done once on inflate and the row's data is
            // rebound below on every call.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.clinad_search_result_item, parent, false);

                convertView.setPadding(0, 0, 0, 0);
                ImageView leftIcon = convertView.findViewById(R.id.left_icon);
                int leftMargin = settings.getInt("headerIconLeftMargin");
                int verticalPadding = settings.getInt("resultItemVerticalPadding");
                leftIcon.setPadding(leftMargin, 0, 0, 0);
                leftIcon.setVisibility(View.VISIBLE);
                TextView text = convertView.findViewById(R.id.text);
                text.setGravity(GravityCompat.START);
                Font headerFont = (Font) settings.get("headerFont");
                // The icon's left margin also serves as the text's left and right padding, and the
                // result padding serves as its top and bottom padding.
                text.setPadding(leftMargin, verticalPadding, leftMargin, verticalPadding);
                headerFont.setFont(text);
                text.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.date).setVisibility(View.GONE);
                convertView.findViewById(R.id.right_icon_parent).setVisibility(View.GONE);
                //noinspection deprecation
                Utils.setBackground(convertView, background);
                convertView.setLayoutParams(params);
            }
            // Rebinding here keeps recycled header rows from showing another section's icon or
            // name.
            ImageView leftIcon = convertView.findViewById(R.id.left_icon);
            leftIcon.setImageDrawable(icon);
            TextView text = convertView.findViewById(R.id.text);
            text.setText(sectionName);
            return convertView;
        }
    }
}
