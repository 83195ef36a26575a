/*
 * Adapts the caller's Tarifa list to a RecyclerView. It inflates item_tarifa for each new holder
 * and, on bind, copies three getter values of the entry at that position straight into the row's
 * TextViews, with no trimming or formatting.
 */
package cl.teldetor.chofereslinares.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.teldetor.chofereslinares.ClasesApp.Tarifa;
import cl.teldetor.chofereslinares.R;

import java.util.List;

/**
 * Lists Tarifa items with destination, price and distance.
 */
public class AdapterTarifa extends RecyclerView.Adapter<AdapterTarifa.PersonViewHolder> {

    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        public TextView destino;
        public TextView valor;
        public TextView distancia;

        public PersonViewHolder(View itemView) {
            super(itemView);
            destino = itemView.findViewById(R.id.destino);
            valor = itemView.findViewById(R.id.valor);
            distancia = itemView.findViewById(R.id.distancia);


        }
    }

    /**
     * The list is held by reference, so the caller's changes to it show up once the RecyclerView
     * is told to refresh.
     */
    public List<Tarifa> tarifas;

    public AdapterTarifa(List<Tarifa> tarifas){
        this.tarifas = tarifas;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.item_tarifa, viewGroup, false);
        return new PersonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {

        // The position comes from the RecyclerView and stays below getItemCount, so get(i) indexes
        // the same list that was counted.
        Tarifa tarifa = tarifas.get(i);

        personViewHolder.destino.setText(tarifa.getDestino());

        personViewHolder.valor.setText(tarifa.getPrecio());
        personViewHolder.distancia.setText(tarifa.getDistancia());


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        try{
            return tarifas.size();
        }catch (Exception e){
            return 0;
        }

    }




}
