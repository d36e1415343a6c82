/*
 * Room type converters that store an Author, a list of tags and a Quote as JSON strings, and read
 * them back with Gson. Each call creates a new Gson.
 */
package com.garvavia.lovequotes.data.db

import android.arch.persistence.room.TypeConverter

import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.data.db.entity.Tag
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {

    @TypeConverter
    fun toAuthor(value: String): Author {
        return Gson().fromJson(value, object : TypeToken<Author>() {}.type)
    }

    @TypeConverter
    fun fromAuthor(author: Author): String {
        return Gson().toJson(author)
    }

    @TypeConverter
    fun toTag(value: String): ArrayList<Tag> {
        // The anonymous TypeToken keeps the list's element type at runtime. With a plain class,
        // Gson would not know the element type and would not build Tag objects.
        return Gson().fromJson(value, object : TypeToken<ArrayList<Tag>>() {}.type)
    }

    @TypeConverter
    fun fromTag(tags: ArrayList<Tag>): String {
        return Gson().toJson(tags)
    }


    @TypeConverter
    fun toQuote(value: String): Quote {
        // Quote has no type parameters, so its class alone is enough for Gson here.
        return Gson().fromJson(value, Quote::class.java)
    }

    @TypeConverter
    fun fromQuote(quote: Quote): String {
        return Gson().toJson(quote)
    }
}
