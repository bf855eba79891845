/*
 * A RecyclerView adapter that shows one mixed list of medical records: medicines, medical notes,
 * the medicines and medicine details inside a note, sicknesses, treatments and allergies. Each
 * TypedData entry carries a type that picks both the layout built in onCreateViewHolder and the
 * branch in onBindViewHolder, which casts the entry's data to the matching model and fills the
 * holder's views. User actions never change the list directly. They are reported to the
 * ItemClickListener as a position plus a CLICK_MODE, and deletes are reported only after a
 * confirmation dialog. The list changes only through addAll, clear or remove.
 */
package co.galveren.e2care_foodexchange.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.model.AllergyItem;
import co.galveren.e2care_foodexchange.model.MedicItem;
import co.galveren.e2care_foodexchange.model.MedicNoteItem;
import co.galveren.e2care_foodexchange.model.MedicNoteMedicineDetail;
import co.galveren.e2care_foodexchange.model.MedicNoteMedicineItem;
import co.galveren.e2care_foodexchange.model.SicknessItem;
import co.galveren.e2care_foodexchange.model.TreatmentItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The context given to the constructor must be a MyCustomActivity once any MEDIC_ITEM row is
 * bound, because binding and clicking those rows cast it to ask about guest login; any other
 * context throws ClassCastException there.
 */
public class MedicineListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * The adapter's own list. addAll copies the caller's entries into it, so later changes to the
     * caller's list do not change what is shown until addAll is called again.
     */
    private ArrayList<TypedData> mData = new ArrayList<>();
    /**
     * Receives every row action. It is never checked for null, so a null listener fails on the
     * first tap or confirmed delete.
     */
    private ItemClickListener mItemClickListener;

    public MedicineListAdapter(Context context, ItemClickListener itemClickListener) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.mItemClickListener = itemClickListener;
    }


    @Override
    public int getItemViewType(int position) {
        // The same type field drives both holder creation and binding, so the holder class and the
        // model class of a row always agree as long as type matches the class stored in data.
        return mData.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Replaces the content instead of appending: an adapter showing 3 rows shows exactly 2 after
     * addAll with a 2-entry list. notifyDataSetChanged rebinds every visible row, so their click
     * listeners capture fresh positions.
     */
    public void addAll(List<TypedData> newData) {
        mData.clear();
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();

    }

    /**
     * ArrayList.remove throws IndexOutOfBoundsException for a position outside 0..size-1. Rows
     * after the removed one move up by one, but their listeners still hold the position captured
     * at bind time, so the range change is needed to rebind them with their new positions.
     */
    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every known type assigns a holder in its own branch. Unknown types fall through to the
        // last branch, so null is never returned.
        RecyclerView.ViewHolder holder = null;

        if (viewType == Constants.MEDIC_ITEM) {
            // Inflating against the parent with attachToRoot false gives the row the parent's
            // layout params, while RecyclerView itself attaches the view.
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_medicinelist, parent, false);
            MedicItemHolder h = new MedicItemHolder(itemLayout);
            holder = h;
            // Child views are looked up once per holder here instead of on every bind. The casts
            // must match the widget classes declared in the layout, or creation throws
            // ClassCastException.
            h.medicLayout = (LinearLayout) itemLayout.findViewById(R.id.medic_layout);
            h.medicOrder = (TextView)itemLayout.findViewById(R.id.medic_order);
            h.medicName = (TextView)itemLayout.findViewById(R.id.medical_medicine);
            h.medicSubtext = (TextView)itemLayout.findViewById(R.id.medical_type);
            h.btnDelete = (ImageView)itemLayout.findViewById(R.id.btn_remove);
        } else if (viewType == Constants.MEDIC_NOTE_ITEM) {
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_medicinenote, parent, false);
            MedicNoteItemHolder h = new MedicNoteItemHolder(itemLayout);
            holder = h;
            h.alertLayout = (LinearLayout) itemLayout.findViewById(R.id.alert_layout);
            h.alertOrder = (TextView)itemLayout.findViewById(R.id.medicinenote_item_number);
            h.message = (TextView)itemLayout.findViewById(R.id.medicinenote_item_message);
            h.duration = (TextView)itemLayout.findViewById(R.id.medicinenote_duration);
            h.btnDelete = (ImageView)itemLayout.findViewById(R.id.medicinenote_delete_item);
        } else if (viewType == Constants.MEDIC_NOTE_MEDICINE_ITEM) {
            // Note-medicine rows only have a name and a toggle: no order number and no delete
            // button.
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.medicine_item, parent, false);
            MedicNoteMedicineItemHolder h = new MedicNoteMedicineItemHolder(itemLayout);
            holder = h;
            h.medicLayout = (LinearLayout) itemLayout.findViewById(R.id.medic_layout);
            h.medicName = (TextView) itemLayout.findViewById(R.id.medic_name);
            h.selectCb = (ToggleButton) itemLayout.findViewById(R.id.selected_checkbox);
        } else if (viewType == Constants.MEDIC_NOTE_MEDICINE_DETAIL) {
            // Detail rows hold a single text view and get no listeners when bound.
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.medicine_detail, parent, false);
            MedicNoteMedicineDetailHolder h = new MedicNoteMedicineDetailHolder(itemLayout);
            holder = h;
            h.medicDetail = (TextView)itemLayout.findViewById(R.id.medic_detail);
        } else if (viewType == Constants.SICKNESS_ITEM) {
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_sickrecord, parent, false);
            SicknessItemHolder h = new SicknessItemHolder(itemLayout);
            holder = h;
            // The sickness, treatment and allergy layouts reuse the ids medic_layout, medic_order
            // and btn_remove, so each of them must declare views with those ids.
            h.sicknessLayout = (LinearLayout) itemLayout.findViewById(R.id.medic_layout);
            h.sicknessOrder = (TextView)itemLayout.findViewById(R.id.medic_order);
            h.sicknessName = (TextView)itemLayout.findViewById(R.id.sickrecord_name);
            h.sicknessDate = (TextView)itemLayout.findViewById(R.id.sickrecord_date);
            h.btnDelete = (ImageView)itemLayout.findViewById(R.id.btn_remove);
        } else if (viewType == Constants.TREATMENT_ITEM) {
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_treatmentrecord, parent, false);
            TreatmentItemHolder h = new TreatmentItemHolder(itemLayout);
            holder = h;
            h.treatmentLayout = (LinearLayout) itemLayout.findViewById(R.id.medic_layout);
            h.treatmentOrder = (TextView)itemLayout.findViewById(R.id.medic_order);
            h.treatmentName = (TextView)itemLayout.findViewById(R.id.treatmentrecord_name);
            h.duration = (TextView)itemLayout.findViewById(R.id.treatmentrecord_start_and_end);
            h.btnDelete = (ImageView)itemLayout.findViewById(R.id.btn_remove);
        } else if (viewType == Constants.ALLERGY_ITEM) {
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_sensitiverecord, parent, false);
            AllergyItemHolder h = new AllergyItemHolder(itemLayout);
            holder = h;
            h.allergyLayout = (LinearLayout) itemLayout.findViewById(R.id.medic_layout);
            h.allergyOrder = (TextView)itemLayout.findViewById(R.id.medic_order);
            h.allergyName = (TextView)itemLayout.findViewById(R.id.sensitiverecord_name);
            h.btnDelete = (ImageView)itemLayout.findViewById(R.id.btn_remove);
        } else {
            // Fallback for an unrecognised type: the medicine layout is inflated but none of the
            // holder's fields are set. onBindViewHolder has no branch for such a type, so the row
            // stays as inflated.
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_medicinelist, parent, false);
            holder = new MedicItemHolder(itemLayout);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Branch selection repeats the check done in getItemViewType, so the cast to the holder
        // class below matches the holder made for this row.
        if (mData.get(position).type == Constants.MEDIC_ITEM) {
            // Kept final so the listeners created below can read it when they run.
            final TypedData current = mData.get(position);

            MedicItemHolder h = (MedicItemHolder) holder;

            // The concatenation turns the order value into text, so setText never treats it as a
            // string resource id.
            h.medicOrder.setText(""+((MedicItem) current.data).medic_order);
            h.medicName.setText(((MedicItem) current.data).medic_name);
            h.medicSubtext.setText(((MedicItem) current.data).medic_subtext);
            // Guests see a dimmed delete button. The dimming is only visual; the click handler
            // repeats the check.
            if (((MyCustomActivity)mContext).isGuestLogin()) {
                h.btnDelete.setAlpha(Constants.GUEST_UI_OPACITY);
            }
            // Listeners are set again on every bind, so a recycled holder never keeps the previous
            // row's handler or captured position.
            h.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at click time, so a guest's tap returns before any dialog is shown
                    // and nothing is reported.
                    if (((MyCustomActivity)mContext).isGuestLogin())
                        return;

                    // Only the confirm button reports DELETE. Cancel just closes the dialog, and
                    // the row stays in the list either way until the list is changed through
                    // addAll, clear or remove.
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
                    dlgAlert.setTitle(mContext.getResources().getString(R.string.confirm_delete_title))
                            .setMessage(mContext.getResources().getString(R.string.confirm_delete_msg))
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Uses the position captured at bind time, not the holder's
                                    // current adapter position.
                                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.DELETE);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    dlgAlert.create();
                    dlgAlert.show();
                }
            });

            // Tapping the row body reports SHOW with the same bound position.
            h.medicLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.SHOW);
                }
            });
        } else if (mData.get(position).type == Constants.MEDIC_NOTE_ITEM) {
            final TypedData current = mData.get(position);

            MedicNoteItemHolder h = (MedicNoteItemHolder) holder;

            h.alertOrder.setText(""+((MedicNoteItem) current.data).alert_order);
            h.message.setText(((MedicNoteItem) current.data).message);
            // The start and end dates are passed to the string resource's format in that order.
            h.duration.setText(String.format(mContext.getResources().getString(R.string.section_medicalnote_dateinfo),
                    ((MedicNoteItem) current.data).start_date, ((MedicNoteItem) current.data).end_date));

            // Unlike medicine rows, note rows have no guest check, so any user gets the
            // confirmation dialog and can report a delete.
            h.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
                    dlgAlert.setTitle(mContext.getResources().getString(R.string.confirm_delete_title))
                            .setMessage(mContext.getResources().getString(R.string.confirm_delete_msg))
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.DELETE);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    dlgAlert.create();
                    dlgAlert.show();
                }
            });

            h.alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.SHOW);
                }
            });
        } else if (mData.get(position).type == Constants.MEDIC_NOTE_MEDICINE_ITEM) {
            final TypedData current = mData.get(position);

            final MedicNoteMedicineItemHolder h = (MedicNoteMedicineItemHolder) holder;
            // A tap anywhere on the row is forwarded to the toggle. performClick flips its checked
            // state, which fires the change listener set below and reports CHECK or UNCHECK.
            h.medicLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    h.selectCb.performClick();
                }
            });
            h.medicName.setText(((MedicNoteMedicineItem) current.data).medic_name);
            // The toggle state is restored from the model on every bind, because a recycled holder
            // still shows the check state of whatever row it displayed before. The previous row's
            // listener is removed first, so restoring the state reports nothing for that row.
            h.selectCb.setOnCheckedChangeListener(null);
            h.selectCb.setChecked(((MedicNoteMedicineItem) current.data).isSelected);
            // The new state is reported with the bound position: CHECK when turned on, UNCHECK
            // when turned off. The adapter never writes isSelected back, so a later bind shows
            // whatever the model holds.
            h.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        mItemClickListener.onItemClick(position, Constants.CLICK_MODE.CHECK);
                    } else {
                        mItemClickListener.onItemClick(position, Constants.CLICK_MODE.UNCHECK);
                    }
                }
            });
        } else if (mData.get(position).type == Constants.MEDIC_NOTE_MEDICINE_DETAIL) {
            final TypedData current = mData.get(position);

            // Detail rows only display text. Taps on them are not reported.
            final MedicNoteMedicineDetailHolder h = (MedicNoteMedicineDetailHolder) holder;
            h.medicDetail.setText(((MedicNoteMedicineDetail) current.data).medic_detail);
        } else if (mData.get(position).type == Constants.SICKNESS_ITEM) {
            final TypedData current = mData.get(position);

            SicknessItemHolder h = (SicknessItemHolder) holder;
            h.sicknessOrder.setText(""+((SicknessItem) current.data).sickness_order);
            h.sicknessName.setText(((SicknessItem) current.data).sickness_name);
            // The sickness date fills the sickrecord_start format string.
            h.sicknessDate.setText(String.format(mContext.getResources().getString(R.string.sickrecord_start), ((SicknessItem) current.data).sickness_date));

            h.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
                    dlgAlert.setTitle(mContext.getResources().getString(R.string.confirm_delete_title))
                            .setMessage(mContext.getResources().getString(R.string.confirm_delete_msg))
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.DELETE);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    dlgAlert.create();
                    dlgAlert.show();
                }
            });

            h.sicknessLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.SHOW);
                }
            });
        } else if (mData.get(position).type == Constants.TREATMENT_ITEM) {
            final TypedData current = mData.get(position);

            // Treatment rows bind the same way as sickness rows, but the duration combines the
            // start and end dates in one format string.
            TreatmentItemHolder h = (TreatmentItemHolder) holder;
            h.treatmentOrder.setText(""+((TreatmentItem) current.data).treatment_order);
            h.treatmentName.setText(((TreatmentItem) current.data).treatment_name);

            // The start date is passed before the end date to the treatmentrecord_start_and_end
            // format.
            h.duration.setText(String.format(mContext.getResources().getString(R.string.treatmentrecord_start_and_end), ((TreatmentItem) current.data).start_date, ((TreatmentItem) current.data).end_date));

            // Confirmed deletes and row taps report the plain bound position, with no guest check.
            h.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
                    dlgAlert.setTitle(mContext.getResources().getString(R.string.confirm_delete_title))
                            .setMessage(mContext.getResources().getString(R.string.confirm_delete_msg))
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.DELETE);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    dlgAlert.create();
                    dlgAlert.show();
                }
            });

            h.treatmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(position, Constants.CLICK_MODE.SHOW);
                }
            });
        } else if (mData.get(position).type == Constants.ALLERGY_ITEM) {
            final TypedData current = mData.get(position);

            // Unlike the other row types, allergy rows report an encoded value instead of the bare
            // position.
            AllergyItemHolder h = (AllergyItemHolder) holder;
            h.allergyOrder.setText(""+((AllergyItem) current.data).allergy_order);
            h.allergyName.setText(((AllergyItem) current.data).allergy_name);

            // The allergy type is passed in the thousands of the reported position.
            h.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
                    dlgAlert.setTitle(mContext.getResources().getString(R.string.confirm_delete_title))
                            .setMessage(mContext.getResources().getString(R.string.confirm_delete_msg))
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The reported value is allergy_type * ALLERGY_FACTOR +
                                    // position. For example, type 2 at position 5 gives 2 ×
                                    // ALLERGY_FACTOR + 5. Dividing by ALLERGY_FACTOR gives back
                                    // the type, and the remainder gives the position, only while
                                    // position stays below ALLERGY_FACTOR and the type is not
                                    // negative.
                                    mItemClickListener.onItemClick(((AllergyItem) current.data).allergy_type * Constants.ALLERGY_FACTOR + position, Constants.CLICK_MODE.DELETE);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    dlgAlert.create();
                    dlgAlert.show();
                }
            });

            h.allergyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps use the same encoding as confirmed deletes, so the listener decodes
                    // SHOW and DELETE for allergy rows the same way.
                    mItemClickListener.onItemClick(((AllergyItem) current.data).allergy_type * Constants.ALLERGY_FACTOR + position, Constants.CLICK_MODE.SHOW);
                }
            });
        }
    }

    /**
     * The first argument is the row position captured at bind time, or the encoded
     * type-and-position value for allergy rows. The mode says whether the row was shown, deleted,
     * checked or unchecked.
     */
    public interface ItemClickListener {
        public void onItemClick(int position, Constants.CLICK_MODE mode);
    }

    /**
     * Holders only carry references to views. onCreateViewHolder fills the fields after
     * construction, so they stay null for a holder made by the fallback branch.
     */
    public class MedicItemHolder extends RecyclerView.ViewHolder {
        LinearLayout medicLayout;
        TextView medicOrder;
        TextView medicName;
        TextView medicSubtext;
        ImageView btnDelete;

        public MedicItemHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Filled by the ALLERGY_ITEM branch. Its layout and delete button share their ids with the
     * medicine layout.
     */
    public class AllergyItemHolder extends RecyclerView.ViewHolder {
        LinearLayout allergyLayout;
        TextView allergyOrder;
        TextView allergyName;
        ImageView btnDelete;

        public AllergyItemHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * duration shows the start and end dates of a treatment together.
     */
    public class TreatmentItemHolder extends RecyclerView.ViewHolder {
        LinearLayout treatmentLayout;
        TextView treatmentOrder;
        TextView treatmentName;
        TextView duration;
        ImageView btnDelete;

        public TreatmentItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * sicknessDate shows a single formatted date instead of a range.
     */
    public class SicknessItemHolder extends RecyclerView.ViewHolder {
        LinearLayout sicknessLayout;
        TextView sicknessOrder;
        TextView sicknessName;
        TextView sicknessDate;
        ImageView btnDelete;

        public SicknessItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * message and duration hold the note text and its formatted date range. alertOrder shows the
     * note's order number.
     */
    public class MedicNoteItemHolder extends RecyclerView.ViewHolder {
        LinearLayout alertLayout;
        TextView alertOrder, message, duration;
        ImageView btnDelete;

        public MedicNoteItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * selectCb is a ToggleButton used as a checkbox. Its listener is removed and set again on
     * every bind.
     */
    public class MedicNoteMedicineItemHolder extends RecyclerView.ViewHolder {
        LinearLayout medicLayout;
        TextView medicName;
        ToggleButton selectCb;

        public MedicNoteMedicineItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Has no layout or button fields, so detail rows cannot report taps.
     */
    public class MedicNoteMedicineDetailHolder extends RecyclerView.ViewHolder {
        TextView medicDetail;

        public MedicNoteMedicineDetailHolder(View itemView) {
            super(itemView);
        }
    }
}
