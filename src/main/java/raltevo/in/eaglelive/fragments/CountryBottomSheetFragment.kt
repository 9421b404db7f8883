/*
 * Builds the country list from the JSON string SessionManager holds, parsed with Gson into
 * CountiresModel, and hands it with the activity to CountriesListAdapter.
 */
package raltevo.`in`.eaglelive.fragments

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.adapters.CountriesListAdapter
import raltevo.`in`.eaglelive.models.CountiresModel

/**
 * Lists the stored countries; the hosting activity is the adapter's context and listener, so a tap
 * selects, stores and calls back onCountrySelected.
 */
class CountryBottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_country_bottom_sheet, container, false)
        val activity = requireActivity()
        // Gson returns null for a null or empty stored string, so model is nullable and a missing
        // list becomes an empty ArrayList below.
        val model = Gson().fromJson(SessionManager(activity).getCountriesList(), CountiresModel::class.java)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_countries)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // as? yields null instead of throwing when the hosting activity doesn't implement
        // OnCountrySelectedListener.
        recyclerView.adapter = CountriesListAdapter(model?.countries ?: ArrayList(), activity,
            activity as? CountriesListAdapter.OnCountrySelectedListener)
        return view
    }
}
