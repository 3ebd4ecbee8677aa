/*
 * Opens the local SQLite database Dvr.db at schema version 1 and loads every stored host into the
 * client's hosts list. onCreate builds the dvr table and seeds one sample row, so a fresh database
 * starts with one entry. onOpen then queries all rows ordered by dvrID and appends one DvrHost per
 * row to client.hosts. Nothing clears the list first, so each call to onOpen adds the rows again.
 */
package kr.co.quadania.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DvrDbHelper extends SQLiteOpenHelper {
    public DvrDbHelper(DvrClient client, Context context) {
        // The framework compares version 1 with the stored version to decide whether onCreate or
        // onUpgrade runs.
        super(context, "Dvr.db", null, 1);
        this.client = client;
    }

    final DvrClient client;

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("create table if not exists dvr (dvrID integer PRIMARY KEY autoincrement," + "name text," + "address text,"
                + "port integer," + "id text," + "pass text,email text,phone text);");
        // The seed row gives a fresh install one editable entry to start from.
        db.execSQL("insert into dvr(name,address,port,id,pass,email,phone)values('Your DVR','192.168.1.1','7000','remote','1111','admin@mail.example','00000000000');");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        final Cursor cursor = db.query("dvr", new String[] { "dvrID", "name", "address", "port", "id", "pass", "email", "phone" }, null, null, null,
                null, "dvrID");

        // Column indexes are looked up once, before the loop, and reused for each row.
        final int idIndex = cursor.getColumnIndex("dvrID");
        final int nameIndex = cursor.getColumnIndex("name");
        final int addressIndex = cursor.getColumnIndex("address");
        final int portIndex = cursor.getColumnIndex("port");
        // The id column holds the login name, which is separate from the dvrID row key.
        final int idIndexVal = cursor.getColumnIndex("id");
        final int passIndex = cursor.getColumnIndex("pass");
        final int emailIndex = cursor.getColumnIndex("email");
        final int phoneIndex = cursor.getColumnIndex("phone");
        while (cursor.moveToNext()) {
            final DvrHost host = new DvrHost();
            host.dvrId = cursor.getInt(idIndex);

            host.name = cursor.getString(nameIndex);

            host.address = cursor.getString(addressIndex);

            host.port = cursor.getInt(portIndex);

            host.loginId = cursor.getString(idIndexVal);

            host.password = cursor.getString(passIndex);

            host.email = cursor.getString(emailIndex);
            host.phone = cursor.getString(phoneIndex);
            client.hosts.add(host);
        }
        // The cursor is closed after the last row has been copied into hosts.
        cursor.close();
    }
}
