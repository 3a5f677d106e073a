/*
 * Gives fragments shared Realm storage helpers and a subscription group that is released when the
 * fragment is destroyed. Each helper opens the default Realm, works inside one transaction and
 * closes it before returning. Any results handed back are detached copies, so they stay usable
 * after the close.
 */
package com.galbetro.mhtconsumerapp.view.frg

import android.support.v4.app.Fragment
import android.util.Log
import com.galbetro.mhtconsumerapp.data.MhtCpuData
import com.galbetro.mhtconsumerapp.data.UserLoginDataResponse
import io.realm.Realm
import rx.subscriptions.CompositeSubscription

open class BaseAppFragment: Fragment() {

    var realm: Realm? = null

    /**
     * Requests whose replies only this screen uses; they are unsubscribed when it is destroyed.
     */
    val subscriptions = CompositeSubscription()

    override fun onDestroy() {
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    /**
     * Returns a detached copy of the first stored user, or null when no user is stored.
     */
    open fun readUserFromDb(): UserLoginDataResponse? {

        realm = Realm.getDefaultInstance()
        realm?.beginTransaction()
        val user = realm?.where(UserLoginDataResponse::class.java)?.findFirst()
        // Realm refuses to detach a null object, so only copy a stored user
        val detachedObject = if (user != null) realm?.copyFromRealm(user) else null
        Log.d("main", "Read Success: " + detachedObject?.access_token)
        realm?.commitTransaction()
        realm?.close()

        return detachedObject
    }

    open fun saveCpusToDb(items: List<MhtCpuData>?) {
        Log.d("main", "Save CPU To Realm: ")

        val mRealm = Realm.getDefaultInstance()
        mRealm?.beginTransaction()

        // Deletes every stored CPU with a non-null id before inserting, so CPUs missing from items
        // do not remain.
        val allCpus = mRealm?.where(MhtCpuData::class.java)?.isNotNull("id")?.findAll()
        allCpus?.deleteAllFromRealm()


        Log.d("main", "Save CPU To Realm: " + items!!.size)
        mRealm?.copyToRealmOrUpdate(items)
        mRealm?.commitTransaction()
        mRealm?.close()

        Log.d("main", "Save CPU To Realm: DONE! ")
    }

    open fun readCpusFromDb(): List<MhtCpuData>? {
        Log.d("main", "Read CPU From Realm! ")

        realm = Realm.getDefaultInstance()
        realm?.beginTransaction()
        val queriedCpus = realm?.where(MhtCpuData::class.java)?.isNotNull("id")?.findAll()

        Log.d("main", "Read Success Realm: " + queriedCpus!!.size)

        // The copy is made before the close, because query results stay tied to the open Realm.
        val detachedCpuList = realm!!.copyFromRealm(queriedCpus)
        realm?.commitTransaction()
        realm?.close()

        return detachedCpuList
    }
}
