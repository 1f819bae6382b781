/*
 * Mirrors the local bookmark store to a Firebase Realtime Database node per signed-in user, with
 * each bookmark stored under the md5 of its url. An auth listener records the current uid in
 * preferences and clears local data when a different user had been stored. It then attaches this
 * object as child listener on the user's node and uploads the local entries. Conflicts are settled
 * by modification_date: uploads happen only when the remote copy is missing or older. Remote
 * entries apply locally only when newer, and "deleted" ones remove the local entry.
 */
package com.ralnotor.troposphere.bookmarks.data

import androidx.core.content.edit
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ralnotor.troposphere.bookmarks.BookmarksController
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Reads a numeric map value as Int; throws if the key is missing or its value is not a Number.
 */
fun Map<*, *>.getInt(key: String) = (get(key) as Number).toInt()

const val FIREBASE_USER_ID = "bookmarks_user"
class FirebaseBookmarks(
        private val controller: BookmarksController,
        private val localDatabase: Bookmarks
) : ChildEventListener {

    private var database: DatabaseReference

    /**
     * Returns the stored uid rather than the live auth state, so during a login change it still
     * holds the previous user until it is overwritten.
     */
    private fun getUserId(): String? {
        return controller.prefs().getString(FIREBASE_USER_ID, null)
    }
        
    init {
        database = FirebaseDatabase.getInstance().reference

        NotificationCenter.bind(this)

        FirebaseAuth.getInstance().addAuthStateListener {
            onLoginSessionChanged()

        }
    }

    /**
     * The non-null assertion means callers must first make sure a user id is stored.
     */
    private fun bookmarks() = database.child("bookmarks").child(getUserId()!!)

    // Bookmarks are keyed by the md5 hash of their url
    private fun bookmark(url: String) = bookmarks().child(Utils.md5(url.toByteArray()))

    private fun onLoginSessionChanged() {
        val id = FirebaseAuth.getInstance().currentUser?.uid

        // A different uid was stored, so local data belongs to the previous user. It is cleared
        // and the listener on that user's node detached before the stored id changes. Sign-out (id
        // null) takes the same path.
        if (id != getUserId() && getUserId() != null) {
            localDatabase.clear()
            bookmarks().removeEventListener(this) // the previous user's, whose id is still stored
        }

        controller.prefs().edit {
            putString(FIREBASE_USER_ID, id)
        }

        if (id != null) {
            bookmarks().addChildEventListener(this)
        }

        // Runs after the listener is attached; with no user stored, synchronize returns at once.
        synchronize(localDatabase.bookmarks)
    }

    /**
     * Reads each entry's remote copy once and uploads the local one when the remote is missing or
     * has a smaller modification_date; equal dates upload nothing. Reads are asynchronous, so
     * uploads happen after this returns. Soft-deleted entries are uploaded too, carrying the
     * deletion.
     */
    fun synchronize(bookmarks: JSONArray) {
        if (getUserId() == null) {
            return
        }

        for (item in bookmarks.toJSONList()) {
            val url = item.getString("url")

            bookmark(url).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    
                }

                override fun onDataChange(snap: DataSnapshot) {
                    val firebaseBookmark = snap.value
                    if (firebaseBookmark == null) {
                        addBookmark(item)
                    } else if (firebaseBookmark is Map<*, *> && firebaseBookmark.getInt("modification_date") < item.optInt("modification_date")) {
                        addBookmark(item)
                    }
                }
            })
        }
    }

    private fun addBookmark(item: JSONObject) {
        val url = item.getString("url")
        // Overwrites the whole remote node with the local entry.
        bookmark(url).setValue(item)
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        sync(snapshot.getValue())
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
    }

    /**
     * An added event also fires for each existing child when the listener is attached, which pulls
     * existing remote entries into the local store.
     */
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        sync(snapshot.getValue())
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {
    }

    override fun onCancelled(error: DatabaseError) {
    }

    /**
     * Applies one remote entry when no local entry has that url or the local date is smaller.
     * Deletions use force so the entry is removed rather than re-marked. Additions pass
     * synchronize=false so they are not sent back.
     */
    private fun sync(fmap: Any?) {
        if (fmap is Map<*, *>) {
            val bookmark = JSONObject(fmap as Map<Any?, Any?>)
            val url = bookmark.getString("url")
            val status = bookmark.optString("status")
            // A missing remote date counts as 0, so such an entry never beats a local entry with a
            // positive date.
            val fmodDate = bookmark.optInt("modification_date", 0);

            localDatabase.getBookmark(url).let { db ->
                if (db == null || db.optInt("modification_date") < fmodDate) {
                    if (status == "deleted") {
                        localDatabase.deleteBookmark(url, force = true)
                    } else {
                        localDatabase.addBookmark(bookmark, synchronize = false)
                    }
                }
            }
        }
    }
}
