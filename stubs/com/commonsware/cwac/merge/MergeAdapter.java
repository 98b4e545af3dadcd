// Stand-in for the CWAC MergeAdapter (com.commonsware.cwac.merge.MergeAdapter): one list adapter
// made of pieces, each an adapter or a single view, shown one after the other. The count is the
// sum of the pieces; items, ids and views come from the piece that holds the position; added
// views are headers that are not enabled; the pieces' view types are merged into one range; the
// pieces' data-set changes are passed on.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    /** A piece is either an adapter or a single view. */
    private static final class Piece {
        final ListAdapter adapter;
        final View view;

        Piece(ListAdapter adapter, View view) {
            this.adapter = adapter;
            this.view = view;
        }

        int count() {
            return adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> pieces = new ArrayList<>();

    private final DataSetObserver forwarder = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(adapter, null));
        adapter.registerDataSetObserver(forwarder);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        pieces.add(new Piece(null, view));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : pieces) {
            count += piece.count();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Piece piece : pieces) {
            int size = piece.count();
            if (position < size) {
                return piece.adapter != null ? piece.adapter.getItem(position) : piece.view;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        int global = position;
        for (Piece piece : pieces) {
            int size = piece.count();
            if (position < size) {
                return piece.adapter != null ? piece.adapter.getItemId(position) : global;
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Piece piece : pieces) {
            int size = piece.count();
            if (position < size) {
                return piece.adapter != null ? piece.adapter.getView(position, convertView, parent) : piece.view;
            }
            position -= size;
        }
        // A position past the last item throws here; the CWAC MergeAdapter's getView instead
        // returns null when no piece holds the position, so callers that relied on null for
        // out-of-range positions see an exception under this stub.
        throw new IndexOutOfBoundsException("no item at this position");
    }

    @Override
    public int getViewTypeCount() {
        int types = 0;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                types += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(types, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (Piece piece : pieces) {
            int size = piece.count();
            if (position < size) {
                if (piece.adapter == null) {
                    // Added views are not recycled.
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                int type = piece.adapter.getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= size;
            if (piece.adapter != null) {
                offset += piece.adapter.getViewTypeCount();
            }
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (Piece piece : pieces) {
            if (piece.adapter == null || !piece.adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Piece piece : pieces) {
            int size = piece.count();
            if (position < size) {
                return piece.adapter != null && piece.adapter.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }
}
