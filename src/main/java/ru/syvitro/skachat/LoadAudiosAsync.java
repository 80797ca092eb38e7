/*
 * Parses audios for one section and source from a Data object's JSON on a background thread, then
 * hands the result to the listener on the main thread.
 */
package ru.syvitro.skachat;

import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.helper.ApiHelper;
import ru.syvitro.skachat.listener.OnSuccessListener;

public class LoadAudiosAsync extends CustomAsyncTask {
    private final Data data;
    private final int section;
    private final String from;
    private final OnSuccessListener onSuccessListener;

    public LoadAudiosAsync(Data data, int section, String from, OnSuccessListener onSuccessListener) {
        this.data = data;
        this.section = section;
        this.from = from;
        this.onSuccessListener = onSuccessListener;
    }

    @Override
    protected Object doInBackground() {
        // Runs on an executor thread. CustomAsyncTask posts this return value to the main looper
        // for onPostExecute.
        return ApiHelper.getInstance().loadAudiosFromJson(data.getObj(), section, from);
    }

    @Override
    protected void onPostExecute(Object result) {
        onSuccessListener.onSuccess(result);
    }

    @Override
    protected void onPreExecute() {

    }
}
