/*
 * Clears the current contact's history when the dialog button is pressed. It deletes the stored
 * rows through MessageManager first, then empties the in-memory list, then tells the adapter to
 * redraw.
 */
package com.zaltetro.lib;

import android.content.DialogInterface;

class ClearHistoryListener2 implements DialogInterface.OnClickListener {

         final ChatActivity activity;

          ClearHistoryListener2(ChatActivity chatActivity) {
               activity = chatActivity;
           }

             public void onClick(DialogInterface dialoginterface, int i) {
                 MessageManager msgManager = MessageManager.getInstance(activity.getApplicationContext());
                 msgManager.deleteMessages(activity.contactName);

                 activity.messages.clear();
                 // Without this notify, the list view would keep showing the cleared rows.
                 activity.messageAdapter.notifyDataSetChanged();
          }
       }
