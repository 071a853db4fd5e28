-- Stand-in for the app's PHP backend (kahayapi), which can't be had: its tables, as the app's calls imply them.
-- Column names are spelled as the app reads them, so most replies need no alias. Text comparisons ignore case (IGNORECASE), as MySQL's do.
CREATE TABLE profile (Username VARCHAR(40) PRIMARY KEY, Nama VARCHAR(100) DEFAULT '', Password VARCHAR(200) DEFAULT '',
  Foto VARCHAR(100) DEFAULT '', TglLahir DATE, Input VARCHAR(1) DEFAULT '', token VARCHAR(300) DEFAULT '');
CREATE TABLE userfungsi (Username VARCHAR(40), Fungsi VARCHAR(10), PRIMARY KEY (Username, Fungsi));
CREATE TABLE kebaktian (IdKebaktian VARCHAR(2) PRIMARY KEY, Desk VARCHAR(100));
CREATE TABLE pelayanan (IdKebaktian VARCHAR(2), IdPelayanan VARCHAR(2), Deskripsi VARCHAR(100), Urut INT DEFAULT 0,
  PRIMARY KEY (IdKebaktian, IdPelayanan));
CREATE TABLE tugas (Tanggal DATE, IdKebaktian VARCHAR(2), IdPelayanan VARCHAR(2), Username VARCHAR(40), Konfirmasi VARCHAR(1) DEFAULT '',
  PRIMARY KEY (Tanggal, IdKebaktian, IdPelayanan));
CREATE TABLE otorisasi (Username VARCHAR(40), IdKebaktian VARCHAR(2), IdPelayanan VARCHAR(2), PRIMARY KEY (Username, IdKebaktian, IdPelayanan));
CREATE TABLE musik (Tim VARCHAR(40), IdKebaktian VARCHAR(2), Username VARCHAR(40), Instrument VARCHAR(40));
CREATE TABLE info (idinfo VARCHAR(2), nama VARCHAR(100), foto VARCHAR(100) DEFAULT '', jabatan VARCHAR(100), pesan VARCHAR(1000) DEFAULT '');
CREATE TABLE ibadah (deskripsi VARCHAR(100), hari VARCHAR(20), jam VARCHAR(20), note VARCHAR(200) DEFAULT '');
CREATE TABLE pujianh (IdPujian VARCHAR(12) PRIMARY KEY, IdKebaktian VARCHAR(2), Username VARCHAR(40), Tanggal DATE, Tim VARCHAR(40) DEFAULT '');
CREATE TABLE pujiand (IdPujian VARCHAR(12), Lagu VARCHAR(200), Kunci VARCHAR(10), Pos INT, Medley VARCHAR(1));
CREATE TABLE submenu (id INT AUTO_INCREMENT PRIMARY KEY, menu VARCHAR(20), criteria1 VARCHAR(100) DEFAULT '', criteria2 VARCHAR(100) DEFAULT '',
  criteria3 VARCHAR(100) DEFAULT '', result1 VARCHAR(100) DEFAULT '', result2 VARCHAR(100) DEFAULT '', result3 VARCHAR(100) DEFAULT '');
CREATE TABLE gamedesc (idgame VARCHAR(20) PRIMARY KEY, Code VARCHAR(10), Deskripsi1 VARCHAR(1000), Deskripsi2 VARCHAR(1), Nilai1 VARCHAR(1), Nilai2 VARCHAR(41));
CREATE TABLE gametim (idgame VARCHAR(20), Tim VARCHAR(40), Username VARCHAR(40), Jabatan VARCHAR(20) DEFAULT '');
CREATE TABLE gamenilai (idgame VARCHAR(20), Tim VARCHAR(40), Poin INT DEFAULT 0, PRIMARY KEY (idgame, Tim));
CREATE TABLE barcode (Kode VARCHAR(40) PRIMARY KEY, idgame VARCHAR(20), header VARCHAR(40), Descr VARCHAR(1000), Answer VARCHAR(200) DEFAULT '',
  Poin VARCHAR(10) DEFAULT '', Special VARCHAR(200) DEFAULT '', Tim VARCHAR(40) DEFAULT '', Req VARCHAR(1000) DEFAULT '');
CREATE TABLE olimpiade (idgame VARCHAR(20), Kode VARCHAR(30) PRIMARY KEY, Game VARCHAR(100), Emas VARCHAR(40), Perak VARCHAR(40), Perunggu VARCHAR(40));
CREATE TABLE votecalon (idgame VARCHAR(20), Tim VARCHAR(100), Foto VARCHAR(40));
CREATE TABLE vote (idgame VARCHAR(20), Username VARCHAR(40), Tim VARCHAR(40));
CREATE TABLE kommen (Filename VARCHAR(100), Username VARCHAR(40), Tanggal DATE, Jam VARCHAR(8), Komm VARCHAR(1000));
CREATE TABLE likee (Filename VARCHAR(100), Username VARCHAR(40), Likes VARCHAR(1), PRIMARY KEY (Filename, Username));
CREATE TABLE logos (Tanggal DATE, Tim VARCHAR(40), BatasAwal VARCHAR(100), BatasAkhir VARCHAR(100), Tema VARCHAR(500) DEFAULT '',
  PRIMARY KEY (Tanggal, Tim));
CREATE TABLE slideshow (id INT AUTO_INCREMENT PRIMARY KEY, type VARCHAR(2), path VARCHAR(500));
-- SendNotif's record of each notification (there is no push service here).
CREATE TABLE notif (id INT AUTO_INCREMENT PRIMARY KEY, Username VARCHAR(40), Msg VARCHAR(500), token VARCHAR(300) DEFAULT '');
