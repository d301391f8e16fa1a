package com.galritra.na.epod;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;

/**
 * Lists the stored BOLs, read again on every resume. A tap hands the BOL's local id to the
 * activity, which must implement {@link Callbacks}.
 */
public class EPDBolListFragment extends ListFragment
{
    public interface Callbacks
    {
        void onItemSelected(long id);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try {
            EPDBol[] bols = new EPDDbHelper(getActivity()).getBolArray(null, null, null);
            setListAdapter(new EPDBolListAdapter(getActivity(), R.layout.listrow_bol, bols));
        } catch (EPDException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessageStringId(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        // The row position is not the BOL's id: pass the stored _id.
        EPDBol bol = (EPDBol) listView.getItemAtPosition(position);
        ((Callbacks) getActivity()).onItemSelected(bol.getId());
    }
}
