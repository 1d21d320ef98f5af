/*
 * Provides a read-only content provider that answers settings-search queries. query checks whether
 * the feature is supported, asks the subclass for a list of SearchResult objects, and writes each
 * one as a row into a MatrixCursor. The cursor uses the fixed column set in SearchContract. Each
 * SearchResult pairs display text loaded from a string-array resource with a ResultItemIntent,
 * whose extras are flattened to a single string. Insert, delete, update and getType are inert.
 */
package com.miui.superwallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SettingsSearchProvider extends ContentProvider {

    /**
     * SEARCH_RESULT_COLUMNS fixes the cursor's column order. summaryOff, uriString and other are
     * declared but never filled by addSearchResultRow, so MatrixCursor leaves them null in every
     * row.
     */
    public static class SearchContract {
        public static final String[] SEARCH_RESULT_COLUMNS = {
                SearchResultColumn.COLUMN_TITLE,
                SearchResultColumn.COLUMN_SUMMARY_ON,
                SearchResultColumn.COLUMN_SUMMARY_OFF,
                SearchResultColumn.COLUMN_KEYWORDS,
                SearchResultColumn.COLUMN_ICON_RESID,
                SearchResultColumn.COLUMN_INTENT_ACTION,
                SearchResultColumn.COLUMN_INTENT_TARGET_PACKAGE,
                SearchResultColumn.COLUMN_INTENT_TARGET_CLASS,
                SearchResultColumn.COLUMN_URI_STRING,
                SearchResultColumn.COLUMN_EXTRAS,
                SearchResultColumn.COLUMN_OTHER,
        };

        public static final class SearchResultColumn {
            private SearchResultColumn() {
            }

            public static final String COLUMN_TITLE = "title";

            public static final String COLUMN_SUMMARY_ON = "summaryOn";

            public static final String COLUMN_SUMMARY_OFF = "summaryOff";

            public static final String COLUMN_KEYWORDS = "keywords";

            public static final String COLUMN_ICON_RESID = "iconResId";

            public static final String COLUMN_INTENT_ACTION = "intentAction";

            public static final String COLUMN_INTENT_TARGET_PACKAGE = "intentTargetPackage";

            public static final String COLUMN_INTENT_TARGET_CLASS = "intentTargetClass";

            public static final String COLUMN_URI_STRING = "uriString";

            public static final String COLUMN_EXTRAS = "extras";

            public static final String COLUMN_OTHER = "other";
        }
    }

    /**
     * Holds the display text of one result. The icon is kept as the decimal string of a resource
     * id, for example 42 becomes "42", because every cursor cell written here is a string.
     */
    public static class MatchResultItem {
        public final String title;
        public final String subtitle;
        public final String keywords;
        public final String icon;

        public MatchResultItem(String[] itemInfo, int icon) {
            // The array must hold at least title, subtitle and keywords in that order; any entries
            // past index 2 are ignored.
            if (itemInfo == null || itemInfo.length < 3)
                throw new IllegalArgumentException("illegal infoArray");
            this.title = itemInfo[0];
            this.subtitle = itemInfo[1];
            this.icon = String.valueOf(icon);
            this.keywords = itemInfo[2];
        }
    }

    /**
     * Describes the screen a result opens: an explicit package and class, an action, or both, plus
     * string extras. A null package, class or action becomes "", so the cursor gets empty strings,
     * never null, for those columns.
     */
    public static class ResultItemIntent {
        public final String action;
        public final String packageName;
        public final String className;
        public Map<String, String> extraMap;

        /**
         * Three String arguments select the varargs constructor with no extras, so extraMap is an
         * empty HashMap rather than null.
         */
        public ResultItemIntent(String action) {
            this((String) null, (String) null, action);
        }

        /**
         * This also resolves to the varargs constructor, so the action becomes "" and extraMap is
         * empty.
         */
        public ResultItemIntent(String packageName, String className) {
            this(packageName, className, (String) null);
        }

        /**
         * Keeps the given map reference as is, and it may be null. buildExtrasString treats a null
         * map the same as an empty one.
         */
        public ResultItemIntent(String packageName, String className, String action, Map<String, String> extraMap) {
            if (packageName == null) {
                packageName = "";
            }

            if (className == null) {
                className = "";
            }

            if (action == null) {
                action = "";
            }

            this.packageName = packageName;
            this.className = className;
            this.action = action;
            this.extraMap = extraMap;
        }

        /**
         * kvExtras alternates key and value, for example ("a","1","b","2") gives {a=1, b=2}. An
         * odd count throws, and a repeated key keeps its last value because HashMap.put
         * overwrites.
         */
        public ResultItemIntent(String packageName, String className, String action, String... kvExtras) {
            if (kvExtras.length % 2 == 1) {
                throw new IllegalArgumentException("kvExtras must be pairs");
            } else {
                if (packageName == null) {
                    packageName = "";
                }

                if (className == null) {
                    className = "";
                }

                if (action == null) {
                    action = "";
                }

                this.packageName = packageName;
                this.className = className;
                this.action = action;
                this.extraMap = new HashMap<>();

                for (int i = 0; i < kvExtras.length / 2; ++i) {
                    this.extraMap.put(kvExtras[i * 2], kvExtras[i * 2 + 1]);
                }

            }
        }

        /**
         * Flattens extras into "key:value" pairs separated by single spaces. For example,
         * {from=search, id=moon} gives "from:search id:moon", with pair order following HashMap
         * iteration. A null or empty map gives "".
         */
        public String buildExtrasString() {
            StringBuilder sb = new StringBuilder();
            Map thisMap = this.extraMap;
            if (thisMap != null && thisMap.size() > 0) {
                Iterator iterator = this.extraMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    sb.append((String) entry.getKey());
                    sb.append(':');
                    sb.append((String) entry.getValue());
                    sb.append(' ');
                }

                // Drops the space appended after the last pair. This is reached only when at least
                // one pair was written, so the buffer is never empty here.
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    }

    /**
     * Binds one result's display text to the intent that opens it.
     */
    public static class SearchResult {
        public final MatchResultItem matchResultItem;
        public final ResultItemIntent resultItemIntent;

        public SearchResult(Resources resources, int resIdForResultItem, int resIdForIcon, ResultItemIntent onlyResultItemIntent) {
            // The string array at resIdForResultItem must hold title, subtitle and keywords; a
            // shorter array throws from MatchResultItem.
            this.matchResultItem = new MatchResultItem(resources.getStringArray(resIdForResultItem), resIdForIcon);
            this.resultItemIntent = onlyResultItemIntent;
        }


        public void addSearchResultRow(MatrixCursor matrixCursor) {
            // Writes 8 of the 11 columns. The subtitle goes into summaryOn, the icon id into
            // iconResId as a string, and the extras as the single flattened string.
            matrixCursor.newRow().add(SearchContract.SearchResultColumn.COLUMN_TITLE, this.matchResultItem.title).add(SearchContract.SearchResultColumn.COLUMN_SUMMARY_ON, this.matchResultItem.subtitle).add(SearchContract.SearchResultColumn.COLUMN_KEYWORDS, this.matchResultItem.keywords).add(SearchContract.SearchResultColumn.COLUMN_ICON_RESID, this.matchResultItem.icon).add(SearchContract.SearchResultColumn.COLUMN_INTENT_ACTION, this.resultItemIntent.action).add(SearchContract.SearchResultColumn.COLUMN_INTENT_TARGET_PACKAGE, this.resultItemIntent.packageName).add(SearchContract.SearchResultColumn.COLUMN_INTENT_TARGET_CLASS, this.resultItemIntent.className).add(SearchContract.SearchResultColumn.COLUMN_EXTRAS, this.resultItemIntent.buildExtrasString());

        }
    }

    /**
     * Returns false and performs no setup, so any state a subclass needs must be created
     * elsewhere.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The tag comes from the runtime class, so log lines name the concrete subclass rather
        // than this base class.
        String TAG = getClass().getSimpleName();
        // When the feature is unsupported, this returns null instead of an empty cursor. The uri,
        // projection, selection and sortOrder are ignored on both paths.
        if (!SuperWallpaperUtils.enableSuperWallpaper(getContext())) {
            Log.i(TAG, "call query, but no support super wallpaper");
            return null;
        }
        Log.i(TAG, "call query");

        // The list is rebuilt on every query with no caching, and must not be null because the
        // loop below iterates it directly.
        List<SearchResult> searchResults = createSettingsSearchResults(getContext());
        MatrixCursor matrixCursor = new MatrixCursor(SearchContract.SEARCH_RESULT_COLUMNS);
        for (SearchResult searchResult : searchResults) {
            searchResult.addSearchResultRow(matrixCursor);
        }
        return matrixCursor;
    }

    /**
     * Writes are not supported. insert returns null, and delete and update report zero affected
     * rows.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Subclasses build the full result list from the given context. Each element becomes exactly
     * one cursor row, in list order.
     */
    public abstract List<SearchResult> createSettingsSearchResults(Context context);

}
