/*
 * A generic PagerAdapter for a swipeable queue that keys each page by an Entry holding a value and
 * its position, and reuses page views. setContentNullSafe drops nulls and then reconciles the new
 * content with the current entries. Entries whose value is still present take their new index; the
 * rest are marked POSITION_NONE and removed; unmatched new values get fresh entries. Through
 * getItemPosition, this lets ViewPager keep, move or drop existing pages. instantiateItem and
 * destroyItem pair each Entry with a view in mObjectViewMap and park removed views in a bounded
 * recycling list. Subclasses supply view creation, binding, recycling and value equality and
 * hashing.
 */
package com.ellevik.newplayer.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ellevik.newplayer.classes.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class QueueSliderPagerAdapter<T> extends PagerAdapter {

    /**
     * Views from destroyed pages, reused first-in by instantiateItem and capped at
     * mViewRecyclingCacheSize.
     */
    private final LinkedList<View> mRecycledViews;
    /**
     * Maps each Entry returned by instantiateItem to its page view; lookups go through
     * Entry.equals, which compares both data and position.
     */
    private final HashMap<Entry, View> mObjectViewMap;
    private final ArrayList<Entry> mItems;
    private final int mViewRecyclingCacheSize;
    /**
     * A scratch list reused by setContentNullSafe and emptied after every call.
     */
    private ArrayList<T> mNullSafeItems = new ArrayList<T>();

    protected QueueSliderPagerAdapter(int viewRecyclingCacheSize) {
        mRecycledViews = new LinkedList<View>();
        mObjectViewMap = new HashMap<Entry, View>();
        mItems = new ArrayList<QueueSliderPagerAdapter<T>.Entry>();
        mViewRecyclingCacheSize = viewRecyclingCacheSize;
    }

    /**
     * content itself must not be null, since the loop iterates it directly.
     */
    public void setContentNullSafe(T[] content) {
        for (T item : content) {
            if (item != null)
                mNullSafeItems.add(item);
        }
        setContentInternal(mNullSafeItems);
        mNullSafeItems.clear();
    }

    /**
     * For example, with entries A@0 and B@1 and content [B, C]: A is not found, so it is marked
     * POSITION_NONE and removed; B is found at 0, so it takes position 0 and that slot is nulled;
     * the second loop then adds C@1, and the sort leaves B@0, C@1.
     */
    private final void setContentInternal(ArrayList<T> content) {
        for (Iterator<QueueSliderPagerAdapter<T>.Entry> iterator = mItems.iterator(); iterator.hasNext();) {
            final Entry element = iterator.next();
            // findIndexOfValue skips null slots, so each content slot is claimed by at most one
            // existing entry; with duplicate values, earlier entries in mItems claim the earlier
            // slots.
            int idx = findIndexOfValue(element.data, content.iterator());
            if (idx < 0) {
                element.position = POSITION_NONE;
                iterator.remove();
            } else {
                element.position = idx;
                // set returns the old slot value, so the entry takes the new content's instance
                // and the slot becomes null, which keeps it out of the second loop.
                element.data = content.set(idx, null);
            }
        }
        final int cnt = content.size();
        for (int i = 0; i < cnt; i++) {
            final T data = content.get(i);
            if (data != null) {
                mItems.add(new Entry(data, i));
            }
        }
        // Sorting by position keeps each entry's index in mItems equal to the pager position that
        // instantiateItem and getView use.
        Collections.sort(mItems);
        notifyDataSetChanged();
    }

    public void clear() {
        for (Iterator<QueueSliderPagerAdapter<T>.Entry> iterator = mItems.iterator(); iterator.hasNext();) {
            final Entry element = iterator.next();
            // Marking every entry POSITION_NONE before removing it makes getItemPosition report
            // each live page as gone, so ViewPager destroys them on the notify.
            element.position = POSITION_NONE;
            iterator.remove();
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds each live page view with its entry's current data, without creating new views.
     */
    public void invalidateViews(){
        for (Map.Entry<Entry, View> entry: mObjectViewMap.entrySet()){
            bindView(entry.getValue(), entry.getKey().data);
        }
    }

    public void invalidateViewsWithValue(T value){
        for (Entry entry: mObjectViewMap.keySet()){
            // Matching uses valuesEqual, so every page showing an equal value is rebound with the
            // passed value.
            if (valuesEqual(entry.data, value)){
                View v = mObjectViewMap.get(entry);
                if (v != null) {
                    bindView(v, value);
                }
            }
        }
    }

    public View getView(final int position) {
        // Returns null for an out-of-range position or for an entry with no instantiated page.
        if (position < 0 || position >= mItems.size()) return null;
        final Entry e = mItems.get(position);
        return mObjectViewMap.get(e);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // Compares by identity, so o must be the Entry that instantiateItem returned for v.
        return mObjectViewMap.get(o) == v;
    }

    @Override
    public int getItemPosition(Object object) {
        // Only Entry objects carry a position; anything else is reported as gone.
        return (object.getClass() ==  Entry.class) ? ((Entry) object).position : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A recycled view is reused if one exists; otherwise the subclass creates a new one.
        View v = mRecycledViews.pollFirst();
        if (v == null) {
            v = newView();
        }
        final Entry item = mItems.get(position);
        bindView(v, item.data);
        mObjectViewMap.put(item, v);
        container.addView(v);
        // The Entry, not the view, is the page key that ViewPager hands back to isViewFromObject,
        // getItemPosition and destroyItem.
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final View removed = mObjectViewMap.remove(object);
        if (removed != null) {
            container.removeView(removed);
            // recycle runs on every removed view, but the view is kept only while the cache is
            // below its size; with a size of 2 and 2 views already cached, a third is dropped.
            recycle(removed);
            if (mRecycledViews.size() < mViewRecyclingCacheSize) {
                mRecycledViews.addLast(removed);
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    private final class Entry implements Comparable<QueueSliderPagerAdapter<T>.Entry> {

        int position;
        T data;

        Entry(T data, int position) {
            this.position = position;
            this.data = data;
        }

        @Override
        public int hashCode() {
            // The hash depends only on data, so equal values hash alike whatever their position.
            return valueHashCode(data) + 31;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj.getClass() == Entry.class) {

                final Entry other = (Entry) obj;
                return valuesEqual(data, other.data)
                        && position == other.position;
            }
            return false;
        }

        @Override
        public int compareTo(Entry another) {
            // Orders entries by position for the sort in setContentInternal.
            return Utils.compareInts(position, another.position);
        }
    }

    /**
     * index counts every element, null or not, so the result is a real index into the list; for
     * [null, B, C] and value C it returns 2, and -1 if there is no match.
     */
    private int findIndexOfValue(T value, Iterator<T> iterator) {
        int index = -1;
        int result = -1;
        while (iterator.hasNext()) {
            index++;
            final T current = iterator.next();
            if (current != null && valuesEqual(value, current)) {
                result = index;
                break;
            }
        }
        return result;
    }

    /**
     * Subclass hooks: newView makes an unbound page view, bindView fills it with a value, recycle
     * runs when a page is destroyed, and valuesEqual and valueHashCode define which values match.
     */
    abstract protected View newView();

    abstract protected void bindView(View v, T value);

    abstract protected void recycle(View v);

    abstract protected boolean valuesEqual(T o1, T o2);

    abstract protected int valueHashCode(T o);

}
