package com.garrafen.poiloaderpro.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.garrafen.poiloaderpro.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

/*
'Pins' is a class made to hold information about map marker icons/pins.
*/

public class Pins {

    private Context _context;
    private static final String TAG = Pins.class.getSimpleName();
    public static final String DEFAULT_MARKER = "Pin Red";
    public HashMap<String,Integer> shownNameToID;
    public HashMap<String,String> shownNametoName;
    public ArrayList<String> shownNames ;
    public HashMap<Integer, Drawable> shownNameIndextoDrawable;
    public String[] pinNamesArray;

    public Pins(Context context, Boolean isLess){
        _context = context;

        shownNameToID = new HashMap<>();
        shownNametoName = new HashMap<>();
        shownNames = new ArrayList<>();
        shownNameIndextoDrawable = new HashMap<>();

        /* Get the names of any pins in the R.drawable class by reflection. */
        Field[] drawables = R.drawable.class.getFields();
        for (Field f : drawables){
            try {
                String fileID = f.getName();
                if (isLess) { // Get first set of drawables/pins.
                    if (fileID.startsWith("marker_")){
                        // For example, "marker_pin_red_less" becomes "Pin Red". If
                        // "marker_pin_red" also exists, both give "Pin Red": the "_less" one is
                        // kept, and shownNames lists it once.
                        String fileName = fileID.replace("marker_", "").replace("_less","").replace("_", " ");
                        fileName = WordUtils.capitalizeFully(fileName);
                        if (shownNames.contains(fileName) && !fileID.endsWith("_less"))
                            continue;
                        // R.drawable fields are static, so getInt ignores its object argument.
                        shownNameToID.put(fileName, f.getInt(drawables));
                        shownNametoName.put(fileName, f.getName());
                        if (!shownNames.contains(fileName))
                            shownNames.add(fileName);
                    }
                } else { // Else get the second set of drawables/pins.
                    // Fields ending in "_less" are skipped, so "marker_pin_red" gives "Pin Red".
                    if (fileID.startsWith("marker_") && !fileID.endsWith("_less")){
                        String fileName = fileID.replace("marker_", "").replace("_", " ");
                        fileName = WordUtils.capitalizeFully(fileName);
                        shownNameToID.put(fileName, f.getInt(drawables));
                        shownNametoName.put(fileName, f.getName());
                        shownNames.add(fileName);
                    }
                }
            } catch (Exception e){
                Log.d(TAG, "Error getting pins");
                e.printStackTrace();
            }
        }
        if (!shownNames.isEmpty()){
            // Alphabetical order, which pinNamesArray and any index into shownNames rely on.
            Collections.sort(shownNames);
        }

        // String array copy of the sorted pin names.
        pinNamesArray = new String[shownNames.size()];
        pinNamesArray = shownNames.toArray(pinNamesArray);
    }

    public Boolean isDrawable(String shownName){
        // The match is exact and case-sensitive, against the capitalised shown name.
        if (shownNames.contains(shownName)) return true;
        else return false;
    }


}
