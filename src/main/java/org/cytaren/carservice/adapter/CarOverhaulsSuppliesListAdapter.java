/*
 * Renders one car's detail screen as a single RecyclerView list built from CarOverhaulSupplies
 * entries: a car info header, overhaul rows that act as sub-headers, and supplies rows.
 * getItemViewType maps each entry's type to a view type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills a holder only when its class and the entry type
 * agree. Taps on supplies rows and on the PDF buttons go to the ClickListener passed in by the
 * caller. A long press on an overhaul stores its id before the edit/delete context menu opens, so
 * the menu handler can read it through getSelectedMaintenanceId.
 */
package org.cytaren.carservice.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.cytaren.carservice.R;
import org.cytaren.carservice.db.Car;
import org.cytaren.carservice.db.Overhaul;
import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.model.CarOverhaulSupplies;

public class CarOverhaulsSuppliesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any other
     * value makes onCreateViewHolder throw.
     */
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_HEADER_OVERHAUL = 1;
    private static final int TYPE_HEADER_CARINFO = 0;

    /**
     * Mixed entries in display order, read by position; the list passed in decides where the
     * header, overhauls and supplies appear.
     */
    private List<CarOverhaulSupplies> mDataset;

    private final Context context;
    private ClickListener clickListener;
    /**
     * Short month name, day and four-digit year; the month names follow the device's default
     * locale.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
    /**
     * Fixed US grouping, so mileage always uses comma separators: 15000 becomes 15,000.
     */
    private final NumberFormat mileageFormat = NumberFormat.getInstance(Locale.US);
    private Tracker tracker;


    /**
     * Id of the overhaul that was long-pressed last. It stays 0 until the first long press and is
     * never cleared afterwards.
     */
    private long selectedMaintenanceId;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class VHItem extends RecyclerView.ViewHolder {
        public View layout;
        public TextView suppliesCode;
        public TextView suppliesInfo;
        public ImageView moreIndicator;

        public VHItem(View v) {
            super(v);
            layout = v.findViewById(R.id.supplies_layout);
            suppliesCode = v.findViewById(R.id.supplies_code);
            suppliesInfo = v.findViewById(R.id.supplies_info);
            moreIndicator = v.findViewById(R.id.supplies_more);
        }
    }

    /**
     * Registers itself as the context menu creator for the whole row, so a long press offers edit
     * and delete. The hosting screen's context item handler must match these menu item ids.
     */
    static class VHSubHeader extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView overhaulDate;
        public TextView overhaulMileage;
        public View pdf;
        public LinearLayout layout;

        public VHSubHeader(View v) {
            super(v);
            overhaulDate = v.findViewById(R.id.overhaul_date);
            overhaulMileage = v.findViewById(R.id.overhaul_mileage);
            pdf = v.findViewById(R.id.overhaul_pdf);
            layout = v.findViewById(R.id.item_overhaul_layout);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, R.id.action_maintenance_edit, Menu.NONE, R.string.edit);
            menu.add(Menu.NONE, R.id.action_maintenance_delete, Menu.NONE, R.string.delete);
        }
    }

    /**
     * Holds the car info views; each optional field has a wrapping layout that setTextOrHide hides
     * when the value is empty.
     */
    static class VHHeader extends RecyclerView.ViewHolder {
        //car info
        public TextView carInfoMark;
        public TextView carInfoModel;
        public TextView carInfoYear;
        public TextView carInfoNumber;
        public TextView carInfoOwner;
        public LinearLayout carInfoOwnerLayout;
        public TextView carInfoVin;
        public LinearLayout carInfoVinLayout;
        public TextView carInfoColor;
        public LinearLayout carInfoColorLayout;
        public TextView carInfoServicePeriodHaul;
        public TextView carInfoServicePeriodHaulLabel;
        public LinearLayout carInfoHaulLayout;
        public TextView carInfoServicePeriodMonths;
        public LinearLayout carInfoMonthsLayout;
        public TextView carInfoMisc;
        public LinearLayout carInfoMiscLayout;
        public TextView hint;

        public VHHeader(View v) {
            super(v);
            carInfoMark = v.findViewById(R.id.car_info_mark);
            carInfoModel = v.findViewById(R.id.car_info_model);
            carInfoYear = v.findViewById(R.id.car_info_year);
            carInfoNumber = v.findViewById(R.id.car_info_number);
            carInfoOwner = v.findViewById(R.id.car_info_owner);
            carInfoOwnerLayout = v.findViewById(R.id.car_info_owner_layout);
            carInfoVin = v.findViewById(R.id.car_info_vim);
            carInfoVinLayout = v.findViewById(R.id.car_info_vin_layout);
            carInfoColor = v.findViewById(R.id.car_info_color);
            carInfoColorLayout = v.findViewById(R.id.car_info_color_layout);
            carInfoServicePeriodHaul = v.findViewById(R.id.car_info_service_period_haul);
            carInfoServicePeriodHaulLabel = v.findViewById(R.id.car_info_service_period_haul_label);
            carInfoHaulLayout = v.findViewById(R.id.car_info_haul_layout);
            carInfoServicePeriodMonths = v.findViewById(R.id.car_info_service_period_months);
            carInfoMonthsLayout = v.findViewById(R.id.car_info_months_layout);
            carInfoMisc = v.findViewById(R.id.car_info_misc);
            carInfoMiscLayout = v.findViewById(R.id.car_info_misc_layout);
            hint = v.findViewById(R.id.car_info_add_maintenance_hint);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public CarOverhaulsSuppliesListAdapter(Context context, List<CarOverhaulSupplies> dataSet, Tracker tracker, ClickListener clickListener) {
        this.context = context;
        mDataset = dataSet;
        this.tracker = tracker;
        this.clickListener = clickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vholder;
        View itemView;

        if (viewType == TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_supplies, parent, false);

            vholder = new VHItem(itemView);
        } else if (viewType == TYPE_HEADER_OVERHAUL) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_overhaul, parent, false);

            vholder = new VHSubHeader(itemView);
        } else if (viewType == TYPE_HEADER_CARINFO) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_car_info, parent, false);

            vholder = new VHHeader(itemView);
        } else {
            // An unknown view type fails at once instead of returning a null holder to
            // RecyclerView.
            throw new IllegalArgumentException("There is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return vholder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your data set at this position
        final CarOverhaulSupplies carOverhaulSupplies = mDataset.get(position);
        // - replace the contents of the view with that element

        if (holder instanceof VHItem && carOverhaulSupplies.getType() == CarOverhaulSupplies.Type.SUPPLIES) {
            // Both the holder class and the entry type are checked, so a mismatch leaves the row
            // unbound instead of throwing a ClassCastException.
            VHItem itemHolder = (VHItem) holder;
            final Supplies supplies = (Supplies) carOverhaulSupplies.getValue();
            itemHolder.suppliesCode.setText(CarViewHelper.getSuppliesResultingName(context, supplies));
            itemHolder.suppliesInfo.setText(supplies.getInfo());

            // A row with neither quantity nor picture has nothing more to show, so its indicator
            // and click listener are cleared. The clearing matters because holders are recycled
            // and would otherwise keep another row's listener.
            if (TextUtils.isEmpty(supplies.getQuantity()) && TextUtils.isEmpty(supplies.getPicture())) {
                itemHolder.moreIndicator.setImageDrawable(null);
                itemHolder.layout.setOnClickListener(null);
            } else {
                itemHolder.moreIndicator.setImageResource(R.drawable.ic_more);
                itemHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onSuppliesClicked(supplies);
                    }
                });
            }
        } else if (holder instanceof VHSubHeader && carOverhaulSupplies.getType() == CarOverhaulSupplies.Type.OVERHAUL) {
            VHSubHeader subHeaderHolder = (VHSubHeader) holder;
            final Overhaul overhaul = (Overhaul) carOverhaulSupplies.getValue();
            subHeaderHolder.overhaulDate.setText(dateFormat.format(overhaul.getDate()));
            subHeaderHolder.overhaulMileage.setText(mileageFormat.format(overhaul.getHaul()));

            // The PDF action hands this row's overhaul to the caller.
            subHeaderHolder.pdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.makeMaintenancePdf(overhaul);
                }
            });

            // Returning false lets the long press continue, so the context menu from VHSubHeader
            // still opens after the id is stored.
            subHeaderHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSelectedMaintenanceId(overhaul.getId());
                    return false;
                }
            });

        } else if (holder instanceof VHHeader && carOverhaulSupplies.getType() == CarOverhaulSupplies.Type.CAR) {
            VHHeader headerHolder = (VHHeader) holder;
            final Car car = (Car) carOverhaulSupplies.getValue();

            headerHolder.carInfoMark.setText(car.getMark());
            headerHolder.carInfoModel.setText(car.getModel());
            // A year of 0 shows as empty text; unlike the optional fields, the year row is never
            // hidden.
            headerHolder.carInfoYear.setText(getIntAsString(car.getYear()));
            headerHolder.carInfoNumber.setText(car.getNumberPlate());

            setTextOrHide(headerHolder.carInfoOwner, headerHolder.carInfoOwnerLayout, car.getOwner());
            // The VIN comes from getVim. Tapping its text copies it to the clipboard under the
            // label "vin", shows a toast and logs an analytics event.
            setTextOrHide(headerHolder.carInfoVin, headerHolder.carInfoVinLayout, car.getVim());
            headerHolder.carInfoVin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("vin", car.getVim()));
                    Toast.makeText(context, R.string.vin_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Copy VIN")
                            .setAction("Success")
                            .build());
                }
            });
            setTextOrHide(headerHolder.carInfoColor, headerHolder.carInfoColorLayout, car.getColor());

            // A period of 0 or less hides the haul row by passing an empty string; in that case
            // the units label keeps whatever text it had before.
            if (car.getServicePeriodMiles() > 0) {
                setTextOrHide(headerHolder.carInfoServicePeriodHaul, headerHolder.carInfoHaulLayout, mileageFormat.format(car.getServicePeriodMiles()));
                final String[] haulPeriodicityValues = context.getResources().getStringArray(R.array.haul_periodicity_values);
                String serviceHaulUnits;
                // Units come from the haul_periodicity_values array, and a null or too-large index
                // falls back to the first entry. With two units, index 1 picks the second and
                // index 5 picks the first.
                final Integer haulUnitIndex = car.getServicePeriodHaulUnitIndex();
                if (haulUnitIndex == null) {
                    serviceHaulUnits = haulPeriodicityValues[0];
                } else {
                    if (haulUnitIndex <= haulPeriodicityValues.length - 1) {
                        serviceHaulUnits = haulPeriodicityValues[haulUnitIndex];
                    } else {
                        serviceHaulUnits = haulPeriodicityValues[0];
                    }
                }
                headerHolder.carInfoServicePeriodHaulLabel.setText(context.getString(R.string.car_service_period_with_units, serviceHaulUnits));
            } else {
                setTextOrHide(headerHolder.carInfoServicePeriodHaul, headerHolder.carInfoHaulLayout, "");
            }

            // A period of 0 months becomes an empty string through getIntAsString and hides the
            // row; 12 shows as "12".
            setTextOrHide(headerHolder.carInfoServicePeriodMonths, headerHolder.carInfoMonthsLayout, getIntAsString(car.getServicePeriodMonths()));
            setTextOrHide(headerHolder.carInfoMisc, headerHolder.carInfoMiscLayout, car.getMisc());

            // The add-maintenance hint shows only while the list holds no overhaul entry.
            headerHolder.hint.setVisibility(hasAtLeastOneMaintenance() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the text and its row, or hides the whole row for null or empty text; when hidden, the
     * TextView keeps its old text.
     */
    private void setTextOrHide(TextView view, LinearLayout layout, String text) {
        if (TextUtils.isEmpty(text)) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    /**
     * Treats 0 as unset, so it shows as empty; any other value, negative ones included, becomes
     * its decimal text.
     */
    private String getIntAsString(int i) {
        if (i == 0) {
            return "";
        } else {
            return Integer.toString(i);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not CAR or OVERHAUL is treated as a supplies row.
        if (mDataset.get(position).getType() == CarOverhaulSupplies.Type.CAR) {
            return TYPE_HEADER_CARINFO;
        } else if (mDataset.get(position).getType() == CarOverhaulSupplies.Type.OVERHAUL) {
            return TYPE_HEADER_OVERHAUL;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Scans the whole dataset each time the header is bound.
     */
    private boolean hasAtLeastOneMaintenance() {
        for (CarOverhaulSupplies item : mDataset) {
            if (item.getType() == CarOverhaulSupplies.Type.OVERHAUL) {
                return true;
            }
        }

        return false;
    }

    public long getSelectedMaintenanceId() {
        return selectedMaintenanceId;
    }

    public void setSelectedMaintenanceId(long selectedMaintenanceId) {
        this.selectedMaintenanceId = selectedMaintenanceId;
    }

    /**
     * Callbacks implemented by the hosting screen; onSuppliesClicked fires only for supplies rows
     * that have a quantity or a picture.
     */
    public interface ClickListener {
        void onSuppliesClicked(Supplies supplies);

        void makeMaintenancePdf(Overhaul overhaul);
    }


}
