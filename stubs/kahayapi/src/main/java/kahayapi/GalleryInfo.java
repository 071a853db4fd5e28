// Stand-in for the app's PHP backend (kahayapi), which can't be had: menus (submenu), gallery comments and likes, church info.
package kahayapi;

import java.util.Map;

final class GalleryInfo {
    private GalleryInfo() {}

    static void into(Map<String, Call.Endpoint> m) {
        m.put("SubmenuSelect", c -> {
            Call.Where w = c.where().eq("menu", "menu").eq("criteria1", "criteria1").eq("criteria2", "criteria2").eq("criteria3", "criteria3");
            c.rows("SELECT criteria1, criteria2, criteria3, result1, result2, result3 FROM submenu" + w.sql + " ORDER BY id", w.args.toArray());
        });
        m.put("SubmenuGroup", c -> c.rows("SELECT criteria1 FROM submenu WHERE menu=? GROUP BY criteria1 ORDER BY criteria1 DESC", c.p("menu")));
        m.put("SubmenuInsert", c -> c.exec("INSERT INTO submenu (menu, criteria1, criteria2, criteria3, result1, result2, result3)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", c.p("menu"), c.p("criteria1"), c.p("criteria2"), c.p("criteria3"),
                c.p("result1"), c.p("result2"), c.p("result3")));
        m.put("SubmenuEdit", c -> c.exec("UPDATE submenu SET criteria3=? WHERE menu='event' AND result2=?", c.p("criteria3"), c.p("result2")));
        // Counts per file of one gallery entry; its files are <result3>(n).jpg and V<result3>(n).mp4.
        m.put("LikeKomenCount", c -> c.rows("SELECT f.Filename,"
                + " (SELECT COUNT(*) FROM likee l WHERE l.Filename=f.Filename AND l.Likes='O') AS \"Like\","
                + " (SELECT COUNT(*) FROM kommen k WHERE k.Filename=f.Filename) AS Komen"
                + " FROM (SELECT Filename FROM likee UNION SELECT Filename FROM kommen) f"
                + " JOIN submenu s ON s.menu=? AND s.criteria1=? AND s.criteria2=? AND s.criteria3=?"
                + " AND (f.Filename LIKE CONCAT(s.result3, '(%') OR f.Filename LIKE CONCAT('V', s.result3, '(%'))"
                + " ORDER BY f.Filename", c.p("menu"), c.p("criteria1"), c.p("criteria2"), c.p("criteria3")));
        m.put("KommenSelect", c -> c.rows("SELECT p.Nama AS nama, p.Foto AS foto, k.Komm, k.Tanggal, k.Jam FROM kommen k"
                + " LEFT JOIN profile p ON p.Username=k.Username WHERE k.Filename=? ORDER BY k.Tanggal, k.Jam", c.p("filename")));
        m.put("KommenInsert", c -> c.exec("INSERT INTO kommen VALUES (?, ?, ?, ?, ?)",
                c.p("filename"), c.p("username"), c.d("tanggal"), c.p("jam"), c.p("komm")));
        m.put("LikeeSelect", c -> {
            Call.Where w = c.where().eq("l.Filename", "filename").eq("l.Likes", "likes");
            c.rows("SELECT l.Username, l.Likes, p.Nama AS nama FROM likee l LEFT JOIN profile p ON p.Username=l.Username" + w.sql
                    + " ORDER BY l.Username", w.args.toArray());
        });
        m.put("LikeeInsert", c -> c.exec("MERGE INTO likee KEY (Filename, Username) VALUES (?, ?, ?)",
                c.p("filename"), c.p("username"), c.p("likes")));
        m.put("InfoSelect", c -> c.rows("SELECT nama, foto, jabatan, pesan FROM info WHERE idinfo=? ORDER BY jabatan", c.p("idinfo")));
        m.put("IbadahSelect", c -> c.rows("SELECT deskripsi, jam, hari, note FROM ibadah ORDER BY hari, jam"));
    }
}
