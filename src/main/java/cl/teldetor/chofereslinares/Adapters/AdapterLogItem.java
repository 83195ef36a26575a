/*
 * Backs a RecyclerView with the caller's LogItem list. onCreateViewHolder inflates item_log and
 * caches its views in PersonViewHolder, and onBindViewHolder reads the entry at the given position
 * into them, shortening long messages.
 */
package cl.teldetor.chofereslinares.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.teldetor.chofereslinares.ClasesApp.LogItem;
import cl.teldetor.chofereslinares.R;

import java.util.List;

/**
 * Lists log entries with message, date and time.
 */
public class AdapterLogItem extends RecyclerView.Adapter<AdapterLogItem.PersonViewHolder> {

    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        public TextView   mensaje;
        public TextView fecha;
        public TextView hora;

        public PersonViewHolder(View itemView) {
            super(itemView);
            mensaje  = itemView.findViewById(R.id.mensaje);
            fecha = itemView.findViewById(R.id.fecha);
            hora = itemView.findViewById(R.id.hora);


        }
    }

    /**
     * This is the same list object the caller passed in, and getItemCount and binding both read it
     * live.
     */
    public List<LogItem> logs;

    public AdapterLogItem(List<LogItem> logs){
        this.logs = logs;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.item_log, viewGroup, false);
        return new PersonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {

        LogItem log = logs.get(i);

        String mensaje;
        // Messages over 30 characters show only their first 30. Shorter ones make substring throw
        // and are shown unchanged, and so is a null message.
        try{
            mensaje = log.getMensaje().substring(0,30);
        }catch (Exception e){
            mensaje = log.getMensaje();
        }
        personViewHolder.mensaje.setText(mensaje);
        personViewHolder.fecha.setText(log.getFecha());
        personViewHolder.hora.setText(log.getHora());

    }

    @Override
    public int getItemCount() {
        // Returns zero rather than failing when no list was given.
        try{
            return logs.size();
        }catch (Exception e){
            return 0;
        }

    }




}
