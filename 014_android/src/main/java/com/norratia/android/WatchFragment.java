package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import vendor.ui.app.web.WebSession;

@SuppressLint({"ValidFragment"})
public final class WatchFragment extends TabContent
{
  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // Must follow super.onCreateView, which creates webView; it replaces the PageLoadClient set
    // there, while onPageFinished is still inherited.
    webView.setWebViewClient(new LinkClickClient());


    if (WebSession.isLoggedIn(getActivity()))
    {
      ApiRequests.sendPageEvent(webView, "watch");
    }
    return view;
  }
  final class LinkClickClient extends TabContent.PageLoadClient
  {
    private WatchFragment fragment;
    LinkClickClient()
    {
      super();
      fragment = WatchFragment.this;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String s)
    {
      Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
      Matcher matcher = pattern.matcher(s);
      if (matcher.find() && matcher.group(1).length() > 0)
      {
        Norratia.logger.verbose("Link of type kc-" + matcher.group(2) + " clicked.");
        Norratia.logger.verbose("  with content " + matcher.group(3));
        if (matcher.group(2).equals("player"))
        {
          if (!WebSession.isLoggedIn(fragment.getActivity()))
          {
            new LoginPromptDialog().show(fragment.getActivity().getFragmentManager(), null);
          }
          else
          {
            try
            {
              String urlDecoded = URLDecoder.decode(matcher.group(3), "UTF-8");
              JSONObject jsonObj = new JSONObject(urlDecoded);

              // The JSON is re-serialized into the "jsonString" argument, and the cast below
              // requires the host activity to be a NorratiaActivity.
              ReplayFragment2 tempReplayFragment = new ReplayFragment2();
              Bundle args = new Bundle();
              args.putString("jsonString", jsonObj.toString());
              tempReplayFragment.setArguments(args);
              ((NorratiaActivity)fragment.getActivity()).getTabFragmentManager().addFragment(tempReplayFragment);
            }
            catch (JSONException e)
            {
              // Malformed JSON or a decoding failure is only logged, and no fragment is added.
              e.printStackTrace();
            }
            catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
          }
        }
      }
      // Every URL, matched or not, is reported as handled.
      return true; }

  }
}
