/*
 * Feeds a two-level expandable menu where each group is a header with an icon resource and a
 * title, and its children are the strings stored in the map under that title. The list widget asks
 * for counts through getGroupCount and getChildrenCount, then calls getGroupView and getChildView
 * to fill rows. Each of those inflates a header or item layout only when no recycled view is
 * passed in. Group rows also get an indicator icon that depends on whether the group has children
 * and whether it is expanded.
 */
package com.meltalio.beautifulwallpapershdfree.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.meltalio.beautifulwallpapershdfree.R

class ExpandableMenuAdapter : BaseExpandableListAdapter {

    /**
     * Used only to get the layout inflater when no recycled row is supplied.
     */
    private var _context: Context?
    // header icon and title pairs; child titles are keyed by header title
    private var _headers: ArrayList<Pair<Int, String>>
    /**
     * Every header title must have an entry here, an empty list if the group has no children,
     * because getChild and getChildrenCount assert that the lookup is non-null.
     */
    private var _child: HashMap<String, ArrayList<String>>

    constructor(context: Context?, headers: ArrayList<Pair<Int, String>>, child: HashMap<String, ArrayList<String>>) {
        _context = context
         _headers = headers
         _child = child;
    }

    override fun getGroup(groupPosition: Int): Pair<Int, String> {
        return this._headers[groupPosition]
    }

    /**
     * Looks up the group's title, then indexes that title's list; for example, a group whose title
     * maps to [a, b] with childPosititon 1 gives b.
     */
    override fun getChild(groupPosition: Int, childPosititon: Int): Any {
        return this._child[this._headers[groupPosition].second]!![childPosititon]
    }

    /**
     * Ids are plain positions, so they are unique only within one group; hasStableIds returns
     * false to match.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var convertViewLoc = convertView
        // Child strings are treated as HTML and rendered with Html.fromHtml below, so tags in the
        // text become styling.
        val childText = getChild(groupPosition, childPosition) as String

        // Reuses the recycled row when one is given; otherwise inflates the item layout without
        // attaching it to a parent.
        if (convertViewLoc == null) {
            val infalInflater = this._context
                ?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertViewLoc = infalInflater.inflate(R.layout.menu_list_item, null)
        }

        val txtListChild = convertViewLoc!!
            .findViewById(R.id.lblListItem) as TextView?

        txtListChild!!.text = Html.fromHtml(childText)
        return convertViewLoc
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A zero count here makes getGroupView show the link icon instead of an expand or collapse
        // icon.
        return this._child[this._headers[groupPosition].second]!!.size
    }

    override fun getGroupCount(): Int {
        return this._headers.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var convertViewLoc = convertView
        val headerTitle:String = getGroup(groupPosition).second
        val headerIcon:Int = getGroup(groupPosition).first

        if (convertViewLoc == null) {
            val infalInflater = this._context
                ?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertViewLoc = infalInflater.inflate(R.layout.menu_list_item_header, null)
        }

        val lblListHeader = convertViewLoc!!
            .findViewById(R.id.lblListHeader) as TextView?
        lblListHeader!!.text = headerTitle

        val iconView = convertViewLoc!!.findViewById<View>(R.id.headerIcon) as ImageView?
        iconView!!.setImageResource(headerIcon)
        // The indicator is optional: a header layout without this view skips the block below.
        val expandableIcon = convertViewLoc!!.findViewById<View>(R.id.expandableIcon) as ImageView?;

        // Children or not
        if(expandableIcon!=null) {
            // A group with no children acts as a direct link and gets the link icon; otherwise the
            // icon follows the expanded state passed in by the list.
            if (getChildrenCount(groupPosition) == 0) {
                // not, link to activity
                expandableIcon.setImageResource(R.drawable.ic_link)
            } else {
                // yes, expand Icon
                expandableIcon.visibility = View.VISIBLE
                if (isExpanded) {
                    expandableIcon.setImageResource(R.drawable.ic_colapse)
                } else {
                    expandableIcon.setImageResource(R.drawable.ic_expand)
                }
            }
        }
        return convertViewLoc
    }

    /**
     * False because ids are positions, which point to different rows if the header list changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Every child row can be selected, so taps on it reach the list's child-click callback.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
