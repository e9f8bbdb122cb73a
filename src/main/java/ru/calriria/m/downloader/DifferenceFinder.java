/*
 * Defines how a remote list and a local list are compared and how the kind of change is reported.
 * Result turns that outcome into a localized title and subtitle.
 */
package ru.calriria.m.downloader;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.util.Pair;

import java.util.List;

import ru.calriria.m.R;

public interface DifferenceFinder<T> {

    /**
     * Find differences between remote and local collections of elements
     *
     * @param remote remote version of collection
     * @param local    local version of collection
     * @return Pair of Result and resulting collection for result representation and saving purposes
     */
    Pair<Result, List<T>> find(List<T> remote, List<T> local);

    /**
     * Represents result of collection synchronization
     */
    enum Result {

        /**
         * NOT_FOUND and FIRST_ADDITION keep the default subtitle, which is the no-updates text.
         */
        NOT_FOUND,
        FIRST_ADDITION,
        ADDITION {
            @Override
            public CharSequence getSubtitle(Context context) {
                return context.getResources().getQuantityString(
                        R.plurals.elements_for_addition, additions, additions);
            }
        },
        REMOVAL {
            @Override
            public CharSequence getSubtitle(Context context) {
                return context.getResources().getQuantityString(
                        R.plurals.elements_for_removal, removals, removals);
            }
        },
        ADDITION_REMOVAL {
            @Override
            public CharSequence getSubtitle(Context context) {
                Resources resources = context.getResources();
                String additionsStr = resources.getQuantityString(
                        R.plurals.elements_for_addition, additions, additions);
                String removalsStr = resources.getQuantityString(
                        R.plurals.elements_for_removal, removals, removals);
                // Both plural lines are joined with a newline, additions first.
                return additionsStr + "\n" + removalsStr;
            }
        };

        /**
         * Every constant starts with the same title resource, and the field is public and
         * writable.
         */
        public int title = R.string.new_updates_found;
        /**
         * The counts live on the enum constant, so every user of that constant shares them, and
         * they must be set before getSubtitle is read. getQuantityString uses the count both to
         * pick the plural form and as the format argument; for example, additions = 3 gives the
         * plural entry for 3, filled with 3.
         */
        public int additions;
        public int removals;

        public CharSequence getTitle(Context context) {
            return context.getResources().getText(title);
        }

        public CharSequence getSubtitle(Context context) {
            return context.getResources().getText(R.string.no_updates_found);
        }
    }

}
