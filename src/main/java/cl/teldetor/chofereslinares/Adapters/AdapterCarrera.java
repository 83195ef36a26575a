/*
 * Feeds a RecyclerView with Carrera rows. onCreateViewHolder inflates item_carrera,
 * PersonViewHolder looks up its four child views once, and onBindViewHolder fills them from the
 * list entry at the given position each time a row is shown or reused. The adapter keeps the
 * caller's list reference rather than a copy, so counting and binding read whatever that list
 * holds at the time.
 */
package cl.teldetor.chofereslinares.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.teldetor.chofereslinares.AdaptersClass.Carrera;
import cl.teldetor.chofereslinares.R;

import com.github.ornolfr.ratingview.RatingView;

import java.util.List;

public class AdapterCarrera extends RecyclerView.Adapter<AdapterCarrera.PersonViewHolder> {

    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        public TextView   direccion;
        public TextView codigo;
        public TextView hora;
        public RatingView calificacion;

        public PersonViewHolder(View itemView) {
            super(itemView);
            direccion  = (TextView) itemView.findViewById(R.id.mensaje);
            codigo = (TextView)itemView.findViewById(R.id.codigo);
            hora = (TextView) itemView.findViewById(R.id.hora);
            calificacion = (RatingView) itemView.findViewById(R.id.calificacion);


        }
    }

    public List<Carrera> carreras;

    public AdapterCarrera(List<Carrera> carreras){
        this.carreras = carreras;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView and leaves the attaching to the RecyclerView.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.item_carrera, viewGroup, false);
        PersonViewHolder pvh = new PersonViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {

        Carrera carrera = carreras.get(i);

        String dir;
        // Addresses longer than 30 characters are cut to their first 30. A shorter one makes
        // substring throw, so the catch keeps it whole: 45 characters show 30, and 12 show all 12.
        try{
            dir = carrera.getDireccion().substring(0,30);
        }catch (Exception e){
            dir = carrera.getDireccion();
        }
        personViewHolder.direccion.setText(dir);

        personViewHolder.codigo.setText(carrera.getCodigo());
        personViewHolder.hora.setText(carrera.getHora());
        personViewHolder.calificacion.setRating(carrera.getCalificacion());
        // Rows are recycled, so both branches are needed; a holder hidden for a zero rating would
        // otherwise stay hidden when it is reused for a rated entry.
        if(carrera.getCalificacion() == 0){
            personViewHolder.calificacion.setVisibility(View.GONE);

        }else{
            personViewHolder.calificacion.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list throws here and is reported as zero rows.
        try{
            return carreras.size();
        }catch (Exception e){
            return 0;
        }

    }




}
