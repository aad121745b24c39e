/*
 * Shows a list of labels in which each row switches between a preview of the name and an inline
 * editor. Tapping a row opens its editor, closes the one opened before and shows the keyboard.
 * Saving, from the icon or the keyboard's Done or Next, normalizes the text and rejects it if
 * empty. It then asks the labels provider how many labels already have that name, and renames only
 * when there is no clash or the name is unchanged. Delete removes the row's label by id. The open
 * row is kept in last and the pending save's entity, text and error wrapper in fields, so one edit
 * is handled at a time.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.DeleteLabelAction;
import com.brabetia.spamhound.datamodel.action.RenameLabelAction;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.util.ImeUtil;
import com.brabetia.spamhound.util.TextUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class EditLabelAdapter extends RecyclerView.Adapter<EditLabelAdapter.ViewHolder> {

    /**
     * Collects every rename-check subscription; once disposed, a CompositeDisposable disposes
     * anything added later right away, so saves started after disposeDisposable never finish.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    private LayoutInflater mInflater;
    private List<LabelEntity> mFolderModelList;
    private LabelEntity currLabelEntity;
    /**
     * Row whose editor was opened most recently; clearFields closes this row and the text watcher
     * reads its text.
     */
    private ViewHolder last;
    private String mLabelEditText;
    /**
     * Error wrapper of the row being saved; setLabelError and dismiss act on it, so both need a
     * save to have started first.
     */
    TextInputLayout mNameWrapperCurr;


    public EditLabelAdapter(Context context, List<LabelEntity> items) {
        this.mInflater = LayoutInflater.from(context);
        this.mFolderModelList = items;
    }

    public void setData(List<LabelEntity> items) {
        // The caller's list itself is kept, not copied, so later changes to it appear only after a
        // notify.
        this.mFolderModelList = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_edit_label, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position is only used for the text; the handlers below call getAdapterPosition again
        // because the list can change while a row stays bound.
        LabelEntity labelModel = mFolderModelList.get(position);
        holder.tvLabel.setText(labelModel.getLabelName());

        holder.itemView.setOnClickListener(v -> {
            // Only a row showing its preview reacts; tapping a row that is already in edit mode
            // does nothing.
            if (holder.llPreView.getVisibility() == View.VISIBLE) {
                holder.llPreView.setVisibility(View.GONE);
                // Keeps a single editor open: the previously opened row goes back to its preview,
                // unless it is this same holder.
                if (last != null && last != holder) {
                    last.llEditView.setVisibility(View.GONE);
                    last.llPreView.setVisibility(View.VISIBLE);
                }
                holder.etLabel.setText(holder.tvLabel.getText());
                // Places the cursor at the end of the copied name; for "Work" the selection index
                // is 4.
                holder.etLabel.setSelection(holder.tvLabel.getText().length());
                last = holder;
                holder.etLabel.addTextChangedListener(textWatcher);
                holder.llEditView.setVisibility(View.VISIBLE);
                ImeUtil.get().showImeKeyboard(mInflater.getContext(), holder.etLabel);
            }
        });


        holder.imgLabelSave.setOnClickListener(v -> {
            // The entity, text and wrapper are stored in fields because tryToSave and its async
            // callback read them. A row already leaving the list has no position and is skipped.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            currLabelEntity = mFolderModelList.get(holder.getAdapterPosition());
            mLabelEditText = holder.etLabel.getText().toString();
            mNameWrapperCurr = holder.mNameWrapper;
            tryToSave();
        });

        holder.imgLabelDelete.setOnClickListener(v -> {
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            currLabelEntity = mFolderModelList.get(holder.getAdapterPosition());
            // This adapter's own list is not changed here, so the row stays until new data comes
            // in through setData.
            DeleteLabelAction.deleteLabel(currLabelEntity.getId());
            ImeUtil.get().hideImeKeyboard(mInflater.getContext(), holder.imgLabelDelete);
        });

        holder.etLabel.setOnFocusChangeListener((v, hasFocus) -> {
            // Losing focus closes the editor held in last, hides its keyboard and turns off its
            // error, leaving unsaved text out of view.
            if (!hasFocus) {
                clearFields();
            }
        });

        holder.etLabel.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                // Done and Next both save; true is returned even for a row without a position, so
                // the keyboard action counts as handled.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                currLabelEntity = mFolderModelList.get(holder.getAdapterPosition());
                mLabelEditText = holder.etLabel.getText().toString();
                mNameWrapperCurr = holder.mNameWrapper;
                tryToSave();
                return true;
            }
            return false;
        });
    }

    private void tryToSave() {
        // Both the empty check and the rename use the normalized text, not the raw input.
        String fixedLabel = getFixedLabel();
        if (TextUtils.isEmpty(fixedLabel)) {
            setLabelError(R.string.label_is_null_toast);
        } else {
            Disposable disposable = Factory.get().getLabelsProvider().getLabelsCountByName(fixedLabel)
                    .subscribe(count -> {
                        // A match counts as a clash only when it belongs to another label:
                        // renaming "Work" to "Work" finds a count of 1, but the names are equal,
                        // so the rename goes ahead.
                        if (count > 0 && !currLabelEntity.getLabelName().equals(fixedLabel))
                            setLabelError(R.string.label_is_exists_toast);
                        else {
                            RenameLabelAction.renameLabel(currLabelEntity.getId(), fixedLabel);
                            // After a successful rename only the keyboard is hidden; the row's
                            // preview and edit containers are not switched here.
                            dismiss();
                        }
                    });
            mDisposable.add(disposable);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // Compares the hash code of the open row's current text with that of the changed text,
            // and turns the error off when they agree, so an error shown for that row disappears
            // while the user types.
            if (last.etLabel.getText().hashCode() == charSequence.hashCode()) {
                last.mNameWrapper.setErrorEnabled(false);
            }
        }

        public void afterTextChanged(Editable editable) {

        }
    };

    private void setLabelError(@StringRes int id) {
        // Id 0 clears the error; the calls in this class only pass real string ids.
        if (id == 0) {
            mNameWrapperCurr.setError(null);
            mNameWrapperCurr.setErrorEnabled(false);
        } else {
            mNameWrapperCurr.setErrorEnabled(true);
            mNameWrapperCurr.setError(mInflater.getContext().getResources().getString(id));
        }
    }

    private String getFixedLabel() {
        return TextUtil.normalizeSingleLine(mLabelEditText);
    }

    @Override
    public int getItemCount() {
        return mFolderModelList.size();
    }

    public void dismiss() {
        // Hides the keyboard using the error wrapper of the last save.
        ImeUtil.get().hideImeKeyboard(mInflater.getContext(), mNameWrapperCurr);
    }

    private void clearFields() {
        if (last != null) {
            last.llEditView.setVisibility(View.GONE);
            last.llPreView.setVisibility(View.VISIBLE);
            ImeUtil.get().hideImeKeyboard(mInflater.getContext(), last.etLabel);
            last.mNameWrapper.setErrorEnabled(false);
        }

    }

    /**
     * Returns true when it closed an open editor, telling the caller the event was used, and false
     * when no editor was open.
     */
    public boolean checkOpenedEditAdapter() {
        if (last != null) {
            if (last.llEditView.getVisibility() == View.VISIBLE) {
                clearFields();
                return true;
            }
        }
        return false;
    }

    public void disposeDisposable() {
        // Calling it again does nothing because of the isDisposed check.
        if (mDisposable != null && !mDisposable.isDisposed())
            mDisposable.dispose();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvLabel) TextView tvLabel;
        @BindView(R.id.llPreView) LinearLayout llPreView;
        @BindView(R.id.llEditView) LinearLayout llEditView;
        @BindView(R.id.etLabel) EditText etLabel;
        @BindView(R.id.imgLabelDelete) ImageView imgLabelDelete;
        @BindView(R.id.imgLabelSave) ImageView imgLabelSave;
        @BindView(R.id.rename_dialog_wrapper) TextInputLayout mNameWrapper;

        ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields above from this row view, so they are set before
            // onBindViewHolder uses them.
            ButterKnife.bind(this, itemView);
        }
    }
}
