/*
 * Feeds a RecyclerView with CarreraLista entries, inflating item_carrera_listado for each new
 * holder and binding six text fields from the list entry at each position. The holder finds its
 * views once at creation, so binding only sets text. The list is the caller's own reference and is
 * read on every count and bind.
 */
package cl.teldetor.chofereslinares.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.teldetor.chofereslinares.AdaptersClass.CarreraLista;
import cl.teldetor.chofereslinares.R;

import java.util.List;

public class AdapterCarreraLista extends RecyclerView.Adapter<AdapterCarreraLista.PersonViewHolder> {

    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        public TextView   direccion;
        public TextView id;
        public TextView fecha;
        public TextView cliente;
        public TextView hora;
        public TextView valor;

        public PersonViewHolder(View itemView) {
            super(itemView);
            direccion  = itemView.findViewById(R.id.direccion);
            id = itemView.findViewById(R.id.id);
            fecha = itemView.findViewById(R.id.fecha);
            cliente = itemView.findViewById(R.id.cliente);
            hora = itemView.findViewById(R.id.hora);
            valor = itemView.findViewById(R.id.valor);


        }
    }

    public List<CarreraLista> carreras;

    public AdapterCarreraLista(List<CarreraLista> carreras){
        this.carreras = carreras;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // With attachToRoot false, the RecyclerView attaches the row itself.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.item_carrera_listado, viewGroup, false);
        return new PersonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {

        CarreraLista carrera = carreras.get(i);

        String dir;
        // The start address is cut to 30 characters. Shorter strings throw in substring, and the
        // catch then shows them whole; a null address also falls through to the catch unchanged.
        try{
            dir = carrera.getDir_inicio().substring(0,30);
        }catch (Exception e){
            dir = carrera.getDir_inicio();
        }
        personViewHolder.direccion.setText(dir);
        personViewHolder.id.setText(carrera.getId());
        personViewHolder.fecha.setText(carrera.getFecha());
        personViewHolder.cliente.setText(carrera.getCliente());
        personViewHolder.hora.setText(carrera.getHora());
        // String concatenation prefixes the value with a dollar sign, so 5000 shows as $5000.
        personViewHolder.valor.setText("$"+carrera.getValor());

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        try{
            return carreras.size();
        }catch (Exception e){
            return 0;
        }

    }




}
