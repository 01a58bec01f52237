package io.norlero.pinboarddownloader.settings

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import io.norlero.pinboarddownloader.device_idd

object o_firebase {
    val database: DatabaseReference by lazy {
        Firebase.database.reference
    }

    val userRef: DatabaseReference by lazy {
        // Lazy, so device_idd is read only on first access; later changes to it do not move this
        // reference.
        database.child("users1").child(device_idd)
    }
    val reportsRef: DatabaseReference by lazy {
        database.child("reports")
    }

    // Reports are keyed by date, then by the hash of the report with its device id blanked.
    fun sendReport(report : MyReport){
        // Reports differing only in device id share a key, so the later write replaces the
        // earlier.
        reportsRef.child(report.date).child(report.copy(device_id = "").hashCode().toString()).setValue(report)
    }
}
