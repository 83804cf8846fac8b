package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.NoteTodoModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TodoAdapter extends ArrayAdapter<NoteTodoModel> {

    private final int resourceId;
    /**
     * Null until set runs; every override treats null as an empty list.
     */
    private List<NoteTodoModel> todos;
    private boolean isReadOnly;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView<?> mParent;
    private boolean isRequestForCompletedToDoList;

    public TodoAdapter(Context context, int resourceId, boolean isRequestForCompletedToDoList) {
        super(context, resourceId);
        this.resourceId = resourceId;
        this.isRequestForCompletedToDoList = isRequestForCompletedToDoList;
    }

    public void set(List<NoteTodoModel> todos) {
        this.todos = new ArrayList<NoteTodoModel>();
        if(isRequestForCompletedToDoList){
            for(NoteTodoModel todo : todos){
                if(todo.isDone()){
                    this.todos.add(todo);
                }
            }
        }else {
            for (NoteTodoModel todo : todos) {
                if (!todo.isDone()) {
                    this.todos.add(todo);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // Refreshes only when the flag actually changes.
        if(readOnly != isReadOnly) {
            isReadOnly = readOnly;
            notifyDataSetChanged();
        }
    }

    @Override
    public void add(NoteTodoModel object) {
        if(this.todos != null) {
            this.todos.add(object);
        }
    }

    @Override
    public void addAll(Collection<? extends NoteTodoModel> collection) {
        if(collection != null && collection.size() > 0 && this.todos != null) {
            this.todos.addAll(collection);
        }
    }

    @Override
    public void clear() {
        if(this.todos != null) {
            this.todos.clear();
        }
    }

    @Override
    public int getCount() {
        if (this.todos != null) {
            return this.todos.size();
        }

        return 0;
    }

    @Override
    public boolean isEmpty() {
        if (this.todos != null) {
            return this.todos.isEmpty();
        }

        return true;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when items shift.
        return position;
    }

    @Override
    public NoteTodoModel getItem(int position) {
        if (this.todos != null) {
            return this.todos.get(position);
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept so the row's click handler can pass the list view to the item click listener.
        mParent = (AdapterView<?>) parent;
        ViewHolder holder;
        // A recycled view is reused only when it carries a holder. Otherwise a new row is inflated
        // from the constructor's resource id.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(getContext(), this.resourceId, null);
            holder = new ViewHolder();
            holder.todo = (TextView) convertView.findViewById(R.id.todo_text);
            holder.todo.setOnClickListener(holder);
            // The checkbox is the text view itself when the layout uses a checkable text view.
            // Otherwise it stays null and no check state is shown.
            if(holder.todo instanceof Checkable) {
                holder.checkbox = (Checkable) holder.todo;
            }
            holder.delete = convertView.findViewById(R.id.todo_delete);
            if (holder.delete != null) {
                holder.delete.setOnClickListener(holder);
            }
            convertView.setTag(holder);
        }

        holder.position = position;
        NoteTodoModel todo = getItem(position);
        if(holder.checkbox != null) {
            holder.checkbox.setChecked(todo.isDone());
        }
        holder.todo.setText(todo.getText());
        if(todo.isDone()) {
            holder.todo.setPaintFlags(holder.todo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.todo.setPaintFlags(holder.todo.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (holder.delete != null) {
            // INVISIBLE keeps the delete view's space, so the row layout does not shift when
            // read-only mode changes.
            holder.delete.setVisibility(isReadOnly ? View.INVISIBLE : View.VISIBLE);
        }

        return convertView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private class ViewHolder implements View.OnClickListener {
        public int position;
        public TextView todo;
        public Checkable checkbox;
        public View delete;

        @Override
        public void onClick(View v) {
            if(onItemClickListener != null) {
                // Passes the position stored at this holder's latest bind. The clicked view's id
                // goes in as the id argument, which lets the listener tell the text from the
                // delete view.
                onItemClickListener.onItemClick((AdapterView<?>) mParent, v, position, v.getId());
            }
        }
    }
}
