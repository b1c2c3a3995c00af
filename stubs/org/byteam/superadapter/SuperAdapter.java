/* Stand-in for superadapter (org.byteam.superadapter): only the members this project calls. */
package org.byteam.superadapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list of items shown with one layout, usable both by RecyclerView and by AdapterView (ListView,
 * GridView, Spinner). The list passed in is the adapter's list, not a copy.
 */
public abstract class SuperAdapter<T> extends RecyclerView.Adapter<SuperViewHolder> implements ListAdapter, SpinnerAdapter {
    private final Context context;
    private final List<T> data;
    private final int layoutResId;
    private final LayoutInflater inflater;
    private final DataSetObservable observable = new DataSetObservable();
    private final Map<View, SuperViewHolder> holders = new WeakHashMap<>();

    public SuperAdapter(Context context, List<T> items, int layoutResId) {
        this.context = context;
        this.data = items != null ? items : new ArrayList<T>();
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    public abstract void onBind(SuperViewHolder holder, int viewType, int layoutPosition, T item);

    public Context getContext() {
        return context;
    }

    public List<T> getData() {
        return data;
    }

    public void notifyDataSetHasChanged() {
        notifyDataSetChanged();
        observable.notifyChanged();
    }

    public void add(T item) {
        data.add(item);
        notifyDataSetHasChanged();
    }

    public void addAll(List<? extends T> items) {
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetHasChanged();
    }

    public void set(int index, T item) {
        data.set(index, item);
        notifyDataSetHasChanged();
    }

    public void remove(T item) {
        data.remove(item);
        notifyDataSetHasChanged();
    }

    public void remove(int index) {
        data.remove(index);
        notifyDataSetHasChanged();
    }

    public void replaceAll(List<? extends T> items) {
        if (data != items) {
            data.clear();
            if (items != null) {
                data.addAll(items);
            }
        }
        notifyDataSetHasChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetHasChanged();
    }

    // RecyclerView

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public SuperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SuperViewHolder(inflater.inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(SuperViewHolder holder, int position) {
        onBind(holder, getItemViewType(position), position, getItem(position));
    }

    // AdapterView

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuperViewHolder holder = convertView != null ? holders.get(convertView) : null;
        if (holder == null) {
            holder = onCreateViewHolder(parent, getItemViewType(position));
            holders.put(holder.itemView, holder);
        }
        onBind(holder, getItemViewType(position), position, getItem(position));
        return holder.itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // Always one view type here: unlike the library, this stub has no header or footer views
        // and no several item types through IMulItemViewType.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
