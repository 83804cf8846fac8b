package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.Collections;
import java.util.List;

public class ToDoListAdapter extends ArrayAdapter<NoteModel> implements View.OnClickListener, Filterable {

    /**
     * Item of the latest getView call, overwritten on every bind.
     */
    private NoteModel gridTodo;
    private View.OnClickListener onClickListener;

    /**
     * Read once in the constructor; it decides whether the fifth preview line is used.
     */
    private boolean isTablet = true;
    private int countTextViewsFilled;
    private boolean toShowCompleted;

    public ToDoListAdapter(Context context, List<NoteModel> items) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, items);
        isTablet = DeviceUtils.isTablet(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = View.inflate(getContext(), R.layout.grid_item_todo, null);
            viewHolder = new ViewHolder();
            viewHolder.todoDetailsContainer = view.findViewById(R.id.detailsPreviewRow);
            viewHolder.todoPlanContainer = view.findViewById(R.id.detailsCreationRow);
            viewHolder.icon_delete_todo = (ImageView) view.findViewById(R.id.icon_delete_todo);
            // The delete click goes to this adapter's onClick and from there to the outside
            // listener.
            viewHolder.icon_delete_todo.setOnClickListener(this);
            viewHolder.label_todo_name = (TextView) view.findViewById(R.id.label_todo_name);

            viewHolder.label_todo_open_count = (TextView) view.findViewById(R.id.icon_card_todo_open_count);
            viewHolder.label_todo_done_count = (TextView) view.findViewById(R.id.icon_card_todo_done_count);

            viewHolder.labelOne = (TextView) view.findViewById(R.id.label_todo_one);
            viewHolder.labelTwo = (TextView) view.findViewById(R.id.label_todo_two);
            viewHolder.labelThree = (TextView) view.findViewById(R.id.label_todo_three);
            viewHolder.labelFour = (TextView) view.findViewById(R.id.label_todo_four);
            viewHolder.labelFive = (TextView) view.findViewById(R.id.label_todo_five);
            viewHolder.icon_show_attached = (TextView) view.findViewById(R.id.icon_card_todo_attached);
            viewHolder.todoModifiedDate = (TextView) view.findViewById(R.id.modified_todo_date);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        gridTodo = getItem(position);

        // A null entry stands for the creation card: details are hidden and the creation row is
        // shown.
        viewHolder.todoDetailsContainer.setVisibility(gridTodo != null ? View.VISIBLE : View.GONE);
        viewHolder.todoPlanContainer.setVisibility(gridTodo != null ? View.GONE : View.VISIBLE);

        if (gridTodo != null && gridTodo.getName() != null){
            viewHolder.label_todo_name.setText(String.valueOf(gridTodo.getName()));
        }
        if (gridTodo != null && gridTodo.getModifiedDate() != null){
            viewHolder.todoModifiedDate.setText(JsonUtils.formatDateForPlanList(gridTodo.getModifiedDate()));
        }

        // The open count is the size of getAllOpenTodos, or 0 when that list is empty.
        if (gridTodo != null && gridTodo.getAllOpenTodos() != null) {
            if (gridTodo.getAllOpenTodos().size() > 0) {
                viewHolder.label_todo_open_count.setText(String.valueOf(gridTodo.getAllOpenTodos().size()));
            } else {
                viewHolder.label_todo_open_count.setText(String.valueOf(0));
            }
        }

        if (gridTodo != null && gridTodo.getTodos() != null && gridTodo.getAllOpenTodos() != null) {
            int countTodos = gridTodo.getTodos().size() - gridTodo.getAllOpenTodos().size();
            if (countTodos > 0) {
                viewHolder.label_todo_done_count.setText(String.valueOf(countTodos));
            } else {
                viewHolder.label_todo_done_count.setText(String.valueOf(0));
            }
        }
        if (gridTodo != null  ) {
            // The attachment marker shows unless the identifier is null or equals "0". INVISIBLE
            // keeps its space in the layout.
            if (gridTodo.getAttachedIdentifier() != null && !gridTodo.getAttachedIdentifier().equals("0")) {
                viewHolder.icon_show_attached.setVisibility(View.VISIBLE);
            } else {
                viewHolder.icon_show_attached.setVisibility(View.INVISIBLE);
            }
        }

        // All five preview labels are hidden first because a recycled card may still show lines
        // from another note. Only the lines filled below become visible again.
        viewHolder.labelOne.setVisibility(View.INVISIBLE);
        viewHolder.labelTwo.setVisibility(View.INVISIBLE);
        viewHolder.labelThree.setVisibility(View.INVISIBLE);
        viewHolder.labelFour.setVisibility(View.INVISIBLE);
        viewHolder.labelFive.setVisibility(View.INVISIBLE);
        if(gridTodo != null) {

            toShowCompleted = true;

            countTextViewsFilled = 0;
            if (gridTodo.getAllOpenTodos().size() > 0) {
                // The list returned by getAllOpenTodos is sorted in place with NoteTodoModel's
                // comparator before the first items are shown.
                List<NoteTodoModel> todos = gridTodo.getAllOpenTodos();
                Collections.sort(todos, NoteTodoModel.getComparator(2));

                for(int i = 0; i < todos.size(); i++){
                    if (i == 0){
                        countTextViewsFilled ++;
                        viewHolder.labelOne.setVisibility(View.VISIBLE);
                        viewHolder.labelOne.setText("\u2022 " + todos.get(i).getText());
                    }
                    if (i == 1){
                        countTextViewsFilled ++;
                        viewHolder.labelTwo.setVisibility(View.VISIBLE);
                        viewHolder.labelTwo.setText("\u2022 " + todos.get(i).getText());
                    }
                    if (i == 2){
                        countTextViewsFilled ++;
                        viewHolder.labelThree.setVisibility(View.VISIBLE);
                        viewHolder.labelThree.setText("\u2022 " + todos.get(i).getText());
                    }
                    if (i == 3){
                        countTextViewsFilled ++;
                        viewHolder.labelFour.setVisibility(View.VISIBLE);
                        viewHolder.labelFour.setText("\u2022 " + todos.get(i).getText());
                        if(!isTablet) {
                            toShowCompleted = false;
                        }
                    }
                    if (isTablet && i == 4){
                        countTextViewsFilled ++;
                        viewHolder.labelFive.setVisibility(View.VISIBLE);
                        viewHolder.labelFive.setText("\u2022 " + todos.get(i).getText());
                        toShowCompleted = false;
                        break;
                    }
                }
            }

            if (toShowCompleted && gridTodo.getAllDoneTodos().size() > 0) {
                List<NoteTodoModel> doneTodos = gridTodo.getAllDoneTodos();
                Collections.sort(doneTodos, NoteTodoModel.getComparator(2));
                for(int i = 0; i < doneTodos.size(); i++){
                    if (countTextViewsFilled <= 0){
                        if (i == 0 && (viewHolder.labelOne.getText() != null)){
                            viewHolder.labelOne.setVisibility(View.VISIBLE);
                            viewHolder.labelOne.setText("\u2022 " + doneTodos.get(i).getText());

                            // The bullet text is written first. The whole label text is then set
                            // again as a spannable so the strike can be added.
                            strikeText(viewHolder.labelOne, viewHolder.labelOne.getText().toString());
                        }
                        if (i == 1 && (viewHolder.labelTwo.getText() != null)){
                            viewHolder.labelTwo.setVisibility(View.VISIBLE);
                            viewHolder.labelTwo.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelTwo, viewHolder.labelTwo.getText().toString());
                        }
                        if (i == 2 && (viewHolder.labelThree.getText() != null)){
                            viewHolder.labelThree.setVisibility(View.VISIBLE);
                            viewHolder.labelThree.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelThree, viewHolder.labelThree.getText().toString());
                        }
                        if (i == 3 && (viewHolder.labelFour.getText() != null)){
                            viewHolder.labelFour.setVisibility(View.VISIBLE);
                            viewHolder.labelFour.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFour, viewHolder.labelFour.getText().toString());
                        }
                        if (isTablet && i == 4 && (viewHolder.labelFive.getText() != null)){
                            viewHolder.labelFive.setVisibility(View.VISIBLE);
                            viewHolder.labelFive.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFive, viewHolder.labelFive.getText().toString());
                        }
                    }else if (countTextViewsFilled == 1){
                        if (i == 0 && (viewHolder.labelTwo.getText() != null)){
                            viewHolder.labelTwo.setVisibility(View.VISIBLE);
                            viewHolder.labelTwo.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelTwo, viewHolder.labelTwo.getText().toString());
                        }
                        if (i == 1 && (viewHolder.labelThree.getText() != null)){
                            viewHolder.labelThree.setVisibility(View.VISIBLE);
                            viewHolder.labelThree.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelThree, viewHolder.labelThree.getText().toString());
                        }
                        if (i == 2 && (viewHolder.labelFour.getText() != null)){
                            viewHolder.labelFour.setVisibility(View.VISIBLE);
                            viewHolder.labelFour.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFour, viewHolder.labelFour.getText().toString());
                        }
                        if (isTablet && i == 3 && (viewHolder.labelFive.getText() != null)){
                            viewHolder.labelFive.setVisibility(View.VISIBLE);
                            viewHolder.labelFive.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFive, viewHolder.labelFive.getText().toString());
                        }
                    }else if (countTextViewsFilled == 2){
                        if (i == 0 && (viewHolder.labelThree.getText() != null)){
                            viewHolder.labelThree.setVisibility(View.VISIBLE);
                            viewHolder.labelThree.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelThree, viewHolder.labelThree.getText().toString());
                        }
                        if (i == 1 && (viewHolder.labelFour.getText() != null)){
                            viewHolder.labelFour.setVisibility(View.VISIBLE);
                            viewHolder.labelFour.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFour, viewHolder.labelFour.getText().toString());
                        }
                        if (isTablet && i == 2 && (viewHolder.labelFive.getText() != null)){
                            viewHolder.labelFive.setVisibility(View.VISIBLE);
                            viewHolder.labelFive.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFive, viewHolder.labelFive.getText().toString());
                        }
                    }else if (countTextViewsFilled == 3){
                        if (i == 0 && (viewHolder.labelFour.getText() != null)){
                            viewHolder.labelFour.setVisibility(View.VISIBLE);
                            viewHolder.labelFour.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFour, viewHolder.labelFour.getText().toString());
                        }
                        if (isTablet && i == 1 && (viewHolder.labelFive.getText() != null)){
                            viewHolder.labelFive.setVisibility(View.VISIBLE);
                            viewHolder.labelFive.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFive, viewHolder.labelFive.getText().toString());
                        }
                    }else if (countTextViewsFilled == 4) {
                        if (i == 0 && (viewHolder.labelFour.getText() != null)){
                            viewHolder.labelFive.setVisibility(View.VISIBLE);
                            viewHolder.labelFive.setText("\u2022 " + doneTodos.get(i).getText());

                            strikeText(viewHolder.labelFive, viewHolder.labelFive.getText().toString());
                        }
                        break;
                    }
                }
            }
        }

        // The delete icon carries its note, or null for the creation card, so the forwarded click
        // can tell which note it belongs to.
        viewHolder.icon_delete_todo.setTag(gridTodo);

        return view;
    }

    @Override
    public void onClick(View v) {
        if(onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void strikeText(TextView textView, String todoText){
        textView.setText(todoText, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable)textView.getText();
        spannable.setSpan(new StrikethroughSpan(), 2, todoText.length(), spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static class ViewHolder{
        private View todoDetailsContainer;
        private View todoPlanContainer;
        private ImageView icon_delete_todo;
        private TextView label_todo_name;
        private TextView todoModifiedDate;
        private TextView label_todo_open_count;
        private TextView label_todo_done_count;
        private TextView labelOne;
        private TextView labelTwo;
        private TextView labelThree;
        private TextView labelFour;
        private TextView labelFive;
        private TextView icon_show_attached;
    }
}
