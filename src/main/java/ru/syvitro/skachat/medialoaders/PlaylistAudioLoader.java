/*
 * Reads the members of one MediaStore audio playlist into a list of Audio objects in ascending
 * play_order. getSongsInPlaylist queries through makePlaylistSongCursor and scans the play_order
 * column for two adjacent rows with the same value. If it finds such a pair, it hands the open
 * cursor to cleanupPlaylist, which replaces the playlist's members in one batch, and then queries
 * again. Whichever query produced the final cursor, its rows are mapped to Audio objects with a
 * running line index.
 */
package ru.syvitro.skachat.medialoaders;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Audio;

public class PlaylistAudioLoader {
	/**
	 * Returns an empty list when the context is null or the query gives no cursor or no rows; any
	 * cursor opened here is closed before a normal return.
	 */
	public static List<Audio> getSongsInPlaylist(Context context, long playlistId) {

		List<Audio> list = new ArrayList<>();

		Cursor cursor = makePlaylistSongCursor(context, playlistId);
		if (cursor != null) {
			// only a playlist with a repeated play_order is rebuilt, as the rebuild drops
			// the members that the cursor skips
			boolean needDeletion = false;
			// look for consecutive entries with the same play_order,
			// which means the playlist is broken
			if (!needDeletion && cursor.moveToFirst()) {
				// get the play_order column
				int playOrderColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
				// Starting at -1 means the first row never matches; play_order values 0, 1, 1, 2
				// stop the scan at the third row with needDeletion set.
				int lastPlayOrder = -1;
				do {
					int playOrder = cursor.getInt(playOrderColumn);
					// do we have an invalid entry?
					if (playOrder == lastPlayOrder) {
						needDeletion = true;
						break;
					}
					lastPlayOrder = playOrder;
				} while (cursor.moveToNext());
			}
			if (needDeletion) {
				// rebuild the playlist and query it again
				cleanupPlaylist(context, playlistId, cursor);
				cursor.close();
				cursor = makePlaylistSongCursor(context, playlistId);
			}
		}
		if (cursor != null && cursor.moveToFirst()) {
			int line = 0;
			do {
				// Column indexes are looked up by name on every row, so this loop does not depend
				// on the order of the projection.
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
				String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
				long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
				long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST_ID));
				String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
				long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
				int track = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TRACK));

				Audio audio = new Audio();
				audio.setId(String.valueOf(id));
				audio.setType(0);
				audio.setLine(line++);
				audio.setTitle(title);
				audio.setArtist(artist);
				audio.setAlbumStr(album);
				audio.setDurationMS(duration);
				audio.setTrackNumber(track);
				audio.setArtistIds(String.valueOf(artistId));
				audio.setAlbumId(albumId);
				audio.setPlaylistId(playlistId);
				list.add(audio);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		return list;
	}

	/**
	 * Builds one batch that deletes every member of the playlist and then inserts one member per
	 * cursor row. The playlist then holds only the rows the filtered query returned, with
	 * play_order renumbered 0 to n-1 by cursor position.
	 */
	private static void cleanupPlaylist(Context context, long playlistId, Cursor cursor) {
		// column of the audio id of each playlist member
		int colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);

		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		Log.e("TAG", "cleanupPlaylist: " + uri.toString());
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// remove all members of the playlist
		operations.add(ContentProviderOperation.newDelete(uri).build());
		
		// and rebuild from scratch
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				final ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(uri);
				op.withValue(MediaStore.Audio.Playlists.Members.PLAY_ORDER, cursor.getPosition());
				op.withValue(MediaStore.Audio.Playlists.Members.AUDIO_ID, cursor.getLong(colidx));

				// Lets the provider yield after every hundredth insert, at positions 99, 199 and
				// so on, so a long rebuild does not hold one transaction throughout.
				if ((cursor.getPosition() + 1) % 100 == 0) {
					op.withYieldAllowed(true);
				}

				operations.add(op.build());
			} while (cursor.moveToNext());
		}
		try {
			context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operations);
		} catch (RemoteException e) {
		} catch (OperationApplicationException e) {
		}
	}

	@SuppressWarnings("unused")
	private static int countPlaylist(Context context, long playlistId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
			if (cursor == null) {
				return 0;
			}

			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null for a null context. Otherwise it returns the resolver's cursor over the
	 * playlist's external members, limited to rows flagged as music with a non-empty title and
	 * sorted by play_order ascending. The caller must close it.
	 */
	public static Cursor makePlaylistSongCursor(final Context context, final Long playlistId) {

		if (context == null) {
			return null;
		}

		return context.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[]{
						/* 0 */ BaseColumns._ID,
						/* 1 */ MediaStore.Audio.Playlists.Members.AUDIO_ID,
						/* 2 */ MediaStore.Audio.AudioColumns.TITLE,
						/* 3 */ MediaStore.Audio.AudioColumns.ARTIST,
						/* 4 */ MediaStore.Audio.AudioColumns.ALBUM_ID,
						/* 5 */ MediaStore.Audio.AudioColumns.ARTIST_ID,
						/* 6 */ MediaStore.Audio.AudioColumns.ALBUM,
						/* 7 */ MediaStore.Audio.AudioColumns.DURATION,
						/* 8 */ MediaStore.Audio.AudioColumns.TRACK,
						/* 9 */ MediaStore.Audio.Playlists.Members.PLAY_ORDER
					},
				MediaStore.Audio.AudioColumns.IS_MUSIC + "=1" + " AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''", null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");

	}
}
