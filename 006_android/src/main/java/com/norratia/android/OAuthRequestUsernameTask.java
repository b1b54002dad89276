/*
 * Fetches the signed-in account's user name for a service and stores it in shared preferences
 * under the service name followed by "Username". The background step returns true only when a name
 * was stored. onPostExecute then tells the auth center on the main thread that the username
 * changed. A failed or unsuccessful request invalidates the service instead.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import com.norratia.oauth.OAuthService;

public class OAuthRequestUsernameTask extends AsyncTask<Void, Void, Boolean>
{

    private OAuthRequest request;
    private OAuthService service;
    private Response response;

    public OAuthRequestUsernameTask( OAuthRequest request, OAuthService service )
    {
        this.request = request;
        this.service = service;
    }

    @Override
    protected Boolean doInBackground( Void... params )
    {
        try
        {
            response = request.send();
        }
        catch (NullPointerException npe)
        {
            Norratia.Logger.error("Null request!");
            npe.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // An exception during send leaves response null, so it also reaches the invalidate branch.
        if (response == null || !response.isSuccessful())
        {
            Norratia.getAuthCenter().invalidateService(service);
        }
        else
        {
            String key = service.getServiceName() + "Username";
            String name = service.parseUserName(response);
            // Only a null name from parseUserName skips the save, because the concatenated key
            // cannot be null. In that case false is returned and the service is not invalidated.
            if( key != null && name != null )
            {
                Norratia.Logger.verbose("Setting " + key + " to " + name + " in shared preferences.");
                SharedPreferences prefs = Norratia.getSharedPreferences();
                // apply() writes the preference asynchronously, so the method returns true without
                // waiting for the disk write.
                prefs.edit().putString(key, name).apply();
                return true;
            }
        }
        return false;
    }
    
    @Override protected void onPostExecute(Boolean result)
    {
        if( result )
        {
            Norratia.getAuthCenter().usernameUpdated( service.getServiceName() );
        }
    }
}
