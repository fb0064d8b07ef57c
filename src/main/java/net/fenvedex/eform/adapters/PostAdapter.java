/*
 * Lists postal lookup results in rows that hold a zip code field and an address field. Each result
 * is a map of strings whose keys come from string resources, so the maps must use those same
 * resource strings. getView picks the row format by whether the map carries an address type.
 * Without one, it shows zipcode and joins city, ad1 and ad2. With one, it joins zipcode1 and
 * zipcode2 and shows newAddress.
 */
package net.fenvedex.eform.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.R;

public class PostAdapter extends BaseAdapter {
	
    private LayoutInflater inflater;   
    private ArrayList<HashMap<String, String>> postlist;
    private int layout;
    private Context context;
    private int selectItem;
    
    public PostAdapter(Context context, int layout,
            ArrayList<HashMap<String, String>> postlist)
    {
        this.layout      = layout;
        this.postlist = postlist;
        this.inflater    = (LayoutInflater)context
                                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context=context;
    }
    
    /**
     * Replaces the backing list without notifying, so the caller has to call notifyDataSetChanged
     * for the rows to change.
     */
    public void setList(ArrayList<HashMap<String, String>> postlist)
    {
    	this.postlist=postlist;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	HashMap<String, String> map = postlist.get(position);
    	String strAddressType =map.get(context.getString(R.string.addressType)) ;
        if (convertView == null) {
            // Inflated against parent to get its layout params but not attached, since the list
            // attaches rows itself.
            convertView = inflater.inflate(layout, parent, false);

        }
       if(strAddressType==null){
        String strZipcode =map.get(context.getString(R.string.zipcode)) ;
        String strCity =map.get(context.getString(R.string.city_kanji)) ;
        String strAd1=map.get(context.getString(R.string.ad1_kanji)) ;
        String strAd2=map.get(context.getString(R.string.ad2_kanji)) ;
		
		TextView zipcode=(TextView)convertView.findViewById(R.id.zipcode);
		TextView zipname=(TextView)convertView.findViewById(R.id.zipname);
		
		// The city value must be present, because the StringBuilder constructor throws on a null
		// string. The same holds for zipcode1 in the other branch.
		StringBuilder strname=new StringBuilder(strCity).append(strAd1).append(strAd2);
		
		zipcode.setText(strZipcode);
		zipname.setText(strname.toString());
		
		
       }else{
    	   String strZipcode1 =map.get(context.getString(R.string.zipcode1)) ;
           String strZipcode2 =map.get(context.getString(R.string.zipcode2)) ;
           String strAdress =map.get(context.getString(R.string.newAddress)) ;
   		
   		TextView zipcode=(TextView)convertView.findViewById(R.id.zipcode);
   		TextView zipname=(TextView)convertView.findViewById(R.id.zipname);
   		zipcode.setText(new StringBuilder(strZipcode1).append(strZipcode2));
   		zipname.setText(strAdress);
        	   
       
       }
        
        return convertView;
    }
    
    public int getCount()
    {
        // A null list counts as empty, and getItem(int) then returns null.
        return (postlist == null) ? 0 :postlist.size();
    }

    public int getItem(){
    	return selectItem;
    }
    
    
    public HashMap<String, String> getItem(int position){
        return (postlist == null) ? null : postlist.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }


}
