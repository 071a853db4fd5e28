-- Stand-in for the app's PHP backend (kahayapi), which can't be had: the plainest data a first start shows.
-- Duty and song dates are relative to the day the server starts, so "from today" lists are never empty.
-- Passwords are left empty on purpose: encrypted values are for the app developer to fill in.
INSERT INTO slideshow (type, path) VALUES
  ('SS', '-kahayapi-assets-ss1.jpg'), ('SS', '-kahayapi-assets-ss2.jpg'), ('SS', '-kahayapi-assets-ss3.jpg'),
  ('PU', 'Selamat datang di aplikasi Galdemex.'), ('PU', 'Ibadah Natal bersama pukul 18.00.'),
  ('VE', '1.0');

INSERT INTO profile (Username, Nama, Password, Foto, TglLahir, Input, token) VALUES
  ('sprusr', 'Super User', '', 'sprusr.jpg', '1990-01-01', 'O', ''),
  ('maria1', 'Maria Simanjuntak', '', 'maria1.jpg', '1995-05-12', 'O', ''),
  ('yohan1', 'Yohanes Lubis', '', 'yohan1.jpg', '1998-08-20', 'X', ''),
  ('TimKU1', '', '', '', '2000-01-01', 'X', ''),
  ('TimKM1', '', '', '', '2000-01-01', 'X', '');
INSERT INTO userfungsi VALUES ('sprusr', 'adm');

INSERT INTO kebaktian VALUES ('KU', 'Kebaktian Umum'), ('KM', 'Kebaktian Kaum Muda'), ('LG', 'Lagu Pujian');
INSERT INTO pelayanan VALUES
  ('KU', 'WL', 'Worship Leader', 1), ('KU', 'S1', 'Singer 1', 2), ('KU', 'S2', 'Singer 2', 3), ('KU', 'OL', 'Operator Laptop', 4),
  ('KU', 'TM', 'Tim Musik', 5),
  ('KM', 'WL', 'Worship Leader', 1), ('KM', 'S1', 'Singer 1', 2), ('KM', 'TM', 'Tim Musik', 3),
  ('LG', 'KC', 'Kunci Lagu', 1);
INSERT INTO tugas VALUES
  (CURRENT_DATE, 'KU', 'WL', 'maria1', 'O'), (CURRENT_DATE, 'KU', 'S1', 'yohan1', 'O'), (CURRENT_DATE, 'KU', 'S2', 'sprusr', 'X'),
  (CURRENT_DATE, 'KU', 'OL', 'yohan1', 'X'), (CURRENT_DATE, 'KU', 'TM', 'TimKU1', 'O'),
  (DATEADD('DAY', 7, CURRENT_DATE), 'KM', 'WL', 'yohan1', 'O'), (DATEADD('DAY', 7, CURRENT_DATE), 'KM', 'S1', 'maria1', 'X'),
  (DATEADD('DAY', 7, CURRENT_DATE), 'KM', 'TM', 'TimKM1', 'O');
INSERT INTO musik VALUES
  ('TimKU1', 'KU', 'sprusr', 'Keyboard'), ('TimKU1', 'KU', 'yohan1', 'Gitar'),
  ('TimKM1', 'KM', 'maria1', 'Keyboard'), ('TimKM1', 'KM', 'yohan1', 'Drum');
INSERT INTO otorisasi VALUES
  ('sprusr', 'KU', 'WL'), ('sprusr', 'KU', 'S1'), ('sprusr', 'KU', 'S2'), ('sprusr', 'KU', 'OL'), ('sprusr', 'KU', 'TM'),
  ('sprusr', 'KM', 'WL'), ('sprusr', 'KM', 'S1'), ('sprusr', 'KM', 'TM'), ('sprusr', 'LG', 'KC'),
  ('maria1', 'KU', 'TM');

INSERT INTO pujianh VALUES ('KU00000001', 'KU', 'maria1', CURRENT_DATE, 'TimKU1');
INSERT INTO pujiand VALUES ('KU00000001', 'Bapa Engkau Sungguh Baik', 'G', 1, 'X'), ('KU00000001', 'Haleluya', 'C', 2, 'O');

-- info: IdInfo MJ = church council (jabatan carries a 2-char sort prefix), IM = instrument names, LG = song files in musik/.
INSERT INTO info VALUES
  ('MJ', 'Pdt. Samuel Contoh', 'pdt.jpg', '01Pendeta', 'Tuhan memberkati kita semua.'),
  ('MJ', 'Maria Simanjuntak', 'maria1.jpg', '02Majelis', ''),
  ('IM', 'Gitar', '', '01', ''), ('IM', 'Keyboard', '', '02', ''), ('IM', 'Drum', '', '03', ''), ('IM', 'Bass', '', '04', ''),
  ('LG', 'Haleluya', '', '01', 'Haleluya.wav');
INSERT INTO ibadah VALUES
  ('Kebaktian Umum', '1Minggu', '08:00', ''),
  ('Kebaktian Kaum Muda', '1Minggu', '17:00', 'Minggu kedua dan keempat'),
  ('Persekutuan Doa', '4Rabu', '19:00', '');

INSERT INTO submenu (menu, criteria1, criteria2, criteria3, result1, result2, result3) VALUES
  ('info', 'MJ', '', '', 'Majelis', 'Gereja', ''),
  ('info', 'SI', '', '', 'Jadwal', 'Ibadah', ''),
  ('gallery', '2026', 'Natal', 'Umum', '0', '2', 'GU01'),
  ('event', 'Retreat', 'Pemuda', 'O', 'RetreatActivity', 'rt1', ''),
  ('event', 'Vote', 'Lomba', 'O', 'VoteActivity', 'vt1', ''),
  ('event', 'Misi', 'QR', 'O', 'BarcodeActivity', 'rt1', ''),
  ('event', 'Klasemen', 'Retreat', 'O', 'GameNilaiActivity', 'rt1', ''),
  ('event', 'Olimpiade', 'Pemuda', 'O', 'OlimpiadeActivity', 'ol1', ''),
  ('event', 'Pelprap', 'Logos', 'O', 'LogosActivity', 'lgs', '');
INSERT INTO kommen VALUES ('GU01(1).jpg', 'maria1', DATEADD(DAY, -1, CURRENT_DATE), '19:00:00', 'Indah sekali');
INSERT INTO likee VALUES ('GU01(1).jpg', 'yohan1', 'O');

INSERT INTO gamedesc VALUES
  ('rt1', '0', 'Retreat Pemuda', 'X', 'X', 'Xsprusr'),
  ('vt1', '2', 'Pilih foto terbaik', 'O', 'O', 'Osprusr'),
  ('ol1', '0', 'Olimpiade Pemuda', 'X', 'X', 'Xsprusr');
INSERT INTO gametim VALUES ('rt1', 'Grup01', 'maria1', 'Ketua'), ('rt1', 'Grup01', 'yohan1', 'Anggota'), ('rt1', 'Grup02', 'sprusr', 'Ketua'),
  ('ol1', 'TimA', 'maria1', 'Ketua'), ('ol1', 'TimB', 'yohan1', 'Ketua'), ('ol1', 'TimC', 'sprusr', 'Ketua'),
  ('lgs', 'Logos1', 'maria1', 'Ketua'), ('lgs', 'Logos1', 'yohan1', 'Anggota'), ('lgs', 'Logos2', 'sprusr', 'Ketua');
INSERT INTO olimpiade VALUES ('ol1', 'ol1001', 'Lari Karung', 'TimA', 'TimB', 'TimC');
-- Logos readings: dated today, so the default range (this whole year) holds them.
INSERT INTO logos VALUES (CURRENT_DATE, 'Logos1', 'Kejadian 1', 'Kejadian 3', ''), (CURRENT_DATE, 'Logos2', 'Kejadian 4', 'Kejadian 6', 'Awal mula');
INSERT INTO gamenilai VALUES ('rt1', 'Grup01', 10), ('rt1', 'Grup02', 5);
INSERT INTO barcode VALUES
  ('rt1001', 'rt1', 'Quiz', 'Kitab pertama dalam Alkitab?', 'Kejadian', '10', '', '', ''),
  ('rt1002', 'rt1', 'Tugas', 'Foto bersama tim', '', '0', 'Snack', '', '-Grup02');
INSERT INTO votecalon VALUES ('vt1', 'Foto Satu', 'calon1'), ('vt1', 'Foto Dua', 'calon2');
INSERT INTO vote VALUES ('vt1', 'maria1', 'calon1');
