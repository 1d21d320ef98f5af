package com.miui.miwallpaper.fashiongallery.model;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * One lock-screen magazine wallpaper as the magazine app describes it. Its fields belong to that
 * app, so Gson keeps the JSON object whole and writes it back as it was read.
 */
@JsonAdapter(WallpaperInfo.Adapter.class)
public class WallpaperInfo {

    private final JsonElement mJson;

    public WallpaperInfo(JsonElement json) {
        mJson = json;
    }

    @NonNull
    @Override
    public String toString() {
        return "WallpaperInfo " + mJson;
    }

    static class Adapter extends TypeAdapter<WallpaperInfo> {
        @Override
        public void write(JsonWriter out, WallpaperInfo value) throws IOException {
            new Gson().toJson(value.mJson, out);
        }

        @Override
        public WallpaperInfo read(JsonReader in) throws IOException {
            return new WallpaperInfo(JsonParser.parseReader(in));
        }
    }
}
