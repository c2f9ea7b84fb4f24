/*
 * Keeps an ordered, growable list of Attachment objects for one message. Entries are added from
 * local data or parsed from a JSON array, looked up by uuid, and written back out either as full
 * JSON or as a uuid-only array.
 */
package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachments
{
    /**
     * Entries keep insertion order and update appends after any existing entries. getList returns
     * this same list object, so changes made through it show up here.
     */
    private final ArrayList<Attachment> attachments;

    public Attachments()
    {
        this.attachments = new ArrayList<>();
    }

    public void addAttachment(AttachmentData data, String filename)
    {
        Attachment attachment = new Attachment(data, filename);
        this.attachments.add(attachment);
    }

    public void addImageAttachment(ImageData data, String filename)
    {
        Attachment attachment = new Attachment(data, filename);
        this.attachments.add(attachment);
    }

    /**
     * Scans from the start and returns the first entry whose uuid equals the argument, or null
     * when none match. Every stored entry needs a non-null uuid, since equals is called on it.
     */
    public Attachment getAttachmentByUUID(String uuid)
    {
        Attachment attachment = null;
        for (int i = 0; i < attachments.size(); ++i)
        {
            Attachment at = attachments.get(i);
            if ((at.uuid).equals(uuid))
            {
                attachment = at;
                break;
            }
        }
        return attachment;
    }

    public ArrayList<Attachment> getList()
    {
        return this.attachments;
    }

    public int size()
    {
        return this.attachments.size();
    }

    public JSONArray toJSON()
    {
        JSONArray jArray = new JSONArray();
        for (Attachment a : this.attachments)
        {
            jArray.put( a.toJSON() );
        }
        return jArray;
    }

    /**
     * Appends rather than replaces, and stops at the first element that is not a JSON object while
     * keeping what was already added; for example, [obj, 5, obj] adds one entry.
     */
    public void update(JSONArray jArray)
    {
        int count = jArray.length();
        for (int x = 0; x < count; ++x)
        {
            try
            {
                JSONObject jObject = jArray.getJSONObject(x);
                this.attachments.add( new Attachment(jObject) );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                break;
            }
        }
    }

    public JSONArray uuidsToJSON()
    {
        JSONArray jArray = new JSONArray();
        for (Attachment a : attachments)
        {
            jArray.put(a.uuidToJSON());
        }
        return jArray;
    }
}
