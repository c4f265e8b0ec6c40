/*
 * Prints the recent chats and the first chat's messages to standard output. When Robolectric runs
 * native graphics, it also saves a screenshot of the window to target/screen.png. The only
 * assertion is that the opened chat has a title.
 */
package org.belrito.iris;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driveuc.connect.and.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

public class StartApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void showsTheScreen() throws Exception {
        start();
        System.out.println("Recent chats:");
        ListView recents = recentChats();
        for (int i = 0; i < recents.getCount(); i++) {
            // getView builds each row, so every recent chat is printed, not only the rows on
            // screen.
            print(recents.getAdapter().getView(i, null, recents), R.id.row_title, R.id.row_body);
        }
        // Opens the first recent chat.
        recents.performItemClick(null, 0, 0);
        awaitChat();
        String title = text(R.id.toolbar_title);
        boolean subtitle = activity.findViewById(R.id.toolbar_subtitle).getVisibility() == View.VISIBLE;
        System.out.println("Chat: " + title + (subtitle ? " - " + text(R.id.toolbar_subtitle) : ""));
        RecyclerView list = (RecyclerView) view(R.id.chat_listView);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a holder for each item, so every message is printed whatever the
            // layout state.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            print(holder.itemView, R.id.msgSender, R.id.msgBody);
        }
        assertFalse(title.isEmpty());
        // The window is drawn into a bitmap and saved only in native graphics mode.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/screen.png");
        }
    }

    private static void print(View row, int side, int body) {
        TextView sender = row.findViewById(side);
        // A row without a sender view is printed as "me".
        System.out.println("  " + (sender != null ? sender.getText() : "me") + ": " + ((TextView) row.findViewById(body)).getText());
    }
}
