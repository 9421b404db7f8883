/*
 * RecyclerView adapter that shows each country's flag, name and extension and lets the user pick
 * one. A row click clears selected on every item, marks the tapped one, then reads the country
 * list JSON stored in SessionManager, replaces its countries with the in-memory items and writes
 * it back. The listener is notified only when the context is a LoginActivity. Flags load through
 * Picasso and show a placeholder until the image arrives.
 */
package raltevo.`in`.eaglelive.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.activities.LoginActivity
import raltevo.`in`.eaglelive.models.CountiresModel

class CountriesListAdapter(
    var items: List<CountiresModel.countryModel>,
    val context: Context,
    val listener: OnCountrySelectedListener?
) :
    RecyclerView.Adapter<CountriesListAdapter.CountriesListViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    var sessionManager = SessionManager(context)
    var gson = Gson()

    override fun onBindViewHolder(holder: CountriesListViewHolder, position: Int) {

        holder.tv_extension?.setText(items.get(position).extension)

        holder.tv_country_name?.setText(items.get(position).name)

        Picasso.with(context).load(items.get(position).image)
            .placeholder(R.drawable.flag_dummy)
            .into(holder.iv_flag_img)

            holder.ll_main?.setOnClickListener {
                // Single selection: every item is cleared first, so at most one stays selected
                // after the click.
                for (country in items) {
                    country.selected = false
                }
                items.get(position).selected = true
                // The stored model is re-read so its other fields are kept. Only countries is
                // overwritten with items before the model is saved again.
                var countriesModel: CountiresModel =
                    gson.fromJson(
                        sessionManager.getCountriesList(),
                        CountiresModel::class.java
                    )
                countriesModel.countries = items
                sessionManager.setCountriesList(gson.toJson(countriesModel))

                // Other hosting contexts still get the saved selection but receive no callback.
                if (context is LoginActivity) {
                    listener?.onCountrySelected()
                }
            }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountriesListViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_countries_list, parent, false)
        return CountriesListViewHolder(view)
    }


    class CountriesListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val iv_flag_img = itemView.findViewById<ImageView>(R.id.iv_flag_img)
        var tv_country_name: TextView? = itemView.findViewById(R.id.tv_country_name)
        var tv_extension: TextView? = itemView.findViewById(R.id.tv_extension)
        var ll_main: LinearLayout? = itemView.findViewById(R.id.ll_main)

    }

    interface OnCountrySelectedListener {
        fun onCountrySelected()
    }
}
