package org.cytaren.carservice.adapter;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.cytaren.carservice.R;
import org.cytaren.carservice.db.Car;

/**
 * The list of cars on the main screen: a tap opens the car, a long press offers Delete in a
 * context menu.
 */
public class CarsListAdapter extends RecyclerView.Adapter<CarsListAdapter.ViewHolder> {

    private final List<Car> mDataset;
    private final CarItemClickListener listener;

    /**
     * Set when a row is long-pressed, before its context menu opens, and read by the host when
     * Delete is chosen. It is 0 until the first long press.
     */
    private long longSelectedCarId;

    /**
     * Every row offers Delete in a context menu. The chosen action reaches the host activity, not
     * this holder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public LinearLayout layout;
        public TextView carMark;
        public TextView carModel;
        public TextView carNumber;

        public ViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.car_item_layout);
            carMark = v.findViewById(R.id.car_item_mark);
            carModel = v.findViewById(R.id.car_item_model);
            carNumber = v.findViewById(R.id.car_item_number);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, R.id.action_car_delete, Menu.NONE, R.string.delete);
        }
    }

    public CarsListAdapter(List<Car> cars, CarItemClickListener listener) {
        mDataset = cars;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_car, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Car car = mDataset.get(position);

        holder.carMark.setText(car.getMark());
        holder.carModel.setText(car.getModel());
        holder.carNumber.setText(car.getNumberPlate());

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCarItemClick(car);
            }
        });

        // Returning false lets the long press go on to open the context menu, after the id has
        // been recorded.
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longSelectedCarId = car.getId();
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public long getLongSelectedCarId() {
        return longSelectedCarId;
    }

    /**
     * Implemented by the host to open the tapped car.
     */
    public interface CarItemClickListener {
        void onCarItemClick(Car car);
    }
}
