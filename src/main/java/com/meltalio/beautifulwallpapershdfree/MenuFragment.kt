/*
 * Shows the app's menu as an expandable list of six headers, each an icon resource paired with a
 * title. Each header's child entries are HTML-style text, held in a map keyed by that title.
 * onCreateView fills the list data, hands both collections to ExpandableMenuAdapter and installs a
 * group click handler. That handler acts on three fixed positions: it opens the privacy policy
 * page, shares the Play Store link or opens the developer page. The host context must implement
 * OnFragmentInteractionListener.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltalio.beautifulwallpapershdfree.adapter.ExpandableMenuAdapter
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils

/**
 * A simple [Fragment] subclass.
 * Use the [MenuFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MenuFragment : Fragment() {
    /**
     * Set in onAttach. Attaching to a context that does not implement OnFragmentInteractionListener
     * throws instead.
     */
    private var listener: OnFragmentInteractionListener? = null

    private lateinit var expandableListView: ExpandableListView
    private lateinit var adapter: ExpandableListAdapter
    /**
     * Order matters: the child map and the click handler both address headers by index 0 to 5.
     */
    private lateinit var listDataHeader: ArrayList<Pair<Int, String>>
    /**
     * Keyed by header title, so two headers with the same text would share one entry, and the
     * later put wins.
     */
    private lateinit var listDataChild: HashMap<String, ArrayList<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val mParam1 = arguments!!.getString(ARG_PARAM1)
            val mParam2 = arguments!!.getString(ARG_PARAM2)
        }
    }

    /**
     * Creates both collections anew on each call, so a repeated onCreateView does not append
     * duplicate headers.
     */
    private fun populateListData() {
        listDataHeader = ArrayList()
        listDataChild = HashMap()

        // Adding header data
        listDataHeader.add(Pair(R.drawable.ic_photo, getString(R.string.title_set_wallpaper)))
        listDataHeader.add(Pair(R.drawable.ic_key, getString(R.string.permissions)))
        listDataHeader.add(Pair(R.drawable.ic_lock, getString(R.string.privacy_policy)))
        listDataHeader.add(Pair(R.drawable.ic_legal, getString(R.string.legal_notice)))
        listDataHeader.add(Pair(R.drawable.ic_share, getString(R.string.share)))
        listDataHeader.add(Pair(R.drawable.ic_more_apps, getString(R.string.moreapps)))

        // Adding child data
        val settingsList: ArrayList<String> = ArrayList()
        // Child entries are built as markup with <b>, <br> and &nbsp;, so plain newlines are
        // turned into <br> to match.
        settingsList.add(resources.getString(R.string.how_to_set_wallpaper).replace("\n", "<br>"))

        // Empty, like shareList and moreList; these three go to headers 2, 4 and 5, which have no
        // children and act only through the group click handler.
        val licenceList: ArrayList<String> = ArrayList()

        val feedbackList: ArrayList<String> = ArrayList()
        // Each entry is a bold group name followed by bullet lines that start with -&nbsp;, each a
        // title and its explanation, separated by <br>; the read and modify items reuse one
        // explanation string.
        feedbackList.add("<b>" + getString(R.string.contacts) + "</b><br>-&nbsp;" + getString(R.string.permission_contacts_read_title) + "<br>" +
                getString(R.string.permission_contacts) + "<br>-&nbsp;" + getString(R.string.permission_contacts_modify_title) + "<br>" + getString(R.string.permission_contacts))
        feedbackList.add("<b>" + getString(R.string.storage) + "</b><br>-&nbsp;" + getString(R.string.permission_storage_read_title) + "<br>" +
                getString(R.string.permission_storage) + "<br>-&nbsp;" + getString(R.string.permission_storage_modify_title) + "<br>" + getString(R.string.permission_storage))
        feedbackList.add("<b>" + getString(R.string.other) + "</b><br>-&nbsp;" + getString(R.string.permission_network_receive_data_title) + "<br>" +
                getString(R.string.permission_network) + "<br>-&nbsp;" + getString(R.string.permission_network_connections_title) + "<br>" + getString(R.string.permission_network) +
                "<br>-&nbsp;" + getString(R.string.permission_network_access_title) + "<br>" + getString(R.string.permission_network) + "<br>-&nbsp;" + getString(R.string.permission_set_wallpaper_title) + "<br>" + getString(R.string.permission_set_wallpaper) +
                "<br>-&nbsp;" + getString(R.string.permission_adjust_wallpaper_size_title) + "<br>" + getString(R.string.permission_set_wallpaper) + "<br>")

        val shareList: ArrayList<String> = ArrayList()

        val moreList: ArrayList<String> = ArrayList()

        val legalList: ArrayList<String> = ArrayList()
        legalList.add(getString(R.string.wallpaper_licence_1) + "<br><br>" + getString(R.string.wallpaper_licence_2))

        // Mapping by position: settingsList to 0, feedbackList to permissions at 1, licenceList to
        // privacy policy at 2, legalList to legal notice at 3, shareList to 4 and moreList to 5.
        listDataChild[listDataHeader[0].second] = settingsList
        listDataChild[listDataHeader[1].second] = feedbackList
        listDataChild[listDataHeader[2].second] = licenceList
        listDataChild[listDataHeader[3].second] = legalList
        listDataChild[listDataHeader[4].second] = shareList
        listDataChild[listDataHeader[5].second] = moreList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_menu, container, false)


        val txtAppName = rootView.findViewById<TextView>(R.id.txtAppName)
        val txtAppVersion = rootView.findViewById<TextView>(R.id.txtAppVersion)

        txtAppName.text = getString(R.string.app_name)
        txtAppVersion.text = "2.05"

        // Must run before the adapter is built, because the adapter takes the lateinit collections
        // filled here.
        populateListData()

        adapter = ExpandableMenuAdapter(context, listDataHeader, listDataChild)

        expandableListView = rootView.findViewById(R.id.expandableList)
        expandableListView.setAdapter(adapter)
        // Returning false leaves the click unconsumed, so the list still expands or collapses the
        // group; groups 0, 1 and 3 depend on this to show their children.
        expandableListView.setOnGroupClickListener { _: ExpandableListView?, _: View?, groupPosition: Int, _: Long ->
            // Positions of "Privacy policy", "Share" and "More apps"
            when (groupPosition) {
                2 -> {
                    try {
                        val uri = Uri.parse("https://wallpaper-publisher.example/homepage/privacy-policy/")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // A null activity and a URL that no app can handle both end at the error
                        // toast, and startActivity is not called.
                        if (activity?.packageManager?.let { intent.resolveActivity(it) } != null)
                            startActivity(intent)
                        else
                            Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
                    } catch (ex: Exception) {
                        // Any exception while parsing the URL or starting the activity shows the
                        // same toast and is reported to Crashlytics.
                        Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                }
                4 -> AppUtils.shareText(getString(R.string.app_name), AppUtils.buildPlayStoreUrl(context?.packageName), context)
                5 -> AppUtils.openDeveloperPage(context)
            }
            false
        }
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Must be implemented by the context this fragment is attached to.
     */
    interface OnFragmentInteractionListener

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Both arguments default to null and are stored under ARG_PARAM1 and ARG_PARAM2, where
         * onCreate reads them back.
         */
        fun newInstance(param1: String? = null, param2: String? = null): MenuFragment {
            val fragment = MenuFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
