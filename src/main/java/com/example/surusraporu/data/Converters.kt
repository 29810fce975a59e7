package com.example.surusraporu.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Room veritabanı için özel veri dönüşümlerini gerçekleştiren sınıf.
 * Karmaşık nesneleri veritabanında saklamak için kullanılır.
 */
class Converters {
    /**
     * JSON dizisini LatLngData listesine dönüştürür.
     * 
     * @param value JSON formatındaki metin
     * @return Dönüştürülmüş LatLngData listesi
     */
    @TypeConverter
    fun fromString(value: String): List<LatLngData> {
        // TypeToken keeps the element type past erasure, so Gson builds LatLngData objects instead
        // of generic maps.
        val listType = object : TypeToken<List<LatLngData>>() {}.type
        return Gson().fromJson(value, listType)
    }

    /**
     * LatLngData listesini JSON formatında metne dönüştürür.
     * 
     * @param list Dönüştürülecek LatLngData listesi
     * @return JSON formatında metin
     */
    @TypeConverter
    fun fromList(list: List<LatLngData>): String {
        // Whatever this writes must stay readable by fromString, since the same column is read
        // back through it.
        return Gson().toJson(list)
    }
}
