-- The tables that MySQLConnection reads and writes
CREATE TABLE homes (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, rotX FLOAT, rotY FLOAT, world VARCHAR(64));
CREATE TABLE warps (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, rotX FLOAT, rotY FLOAT, world VARCHAR(64));
CREATE TABLE waypoints (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), world VARCHAR(64), waypoint VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, rotX FLOAT, rotY FLOAT);
CREATE TABLE reg (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), password VARCHAR(40), session INT);
CREATE TABLE users (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), commands TEXT NOT NULL, groups VARCHAR(64), admin INT DEFAULT 0, canmodifyworld INT DEFAULT 0, ignoresrestrictions INT DEFAULT 0, online INT DEFAULT 0, prefix VARCHAR(64));
CREATE TABLE ip (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), ip VARCHAR(45), datum INT);
CREATE TABLE groups (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), commands TEXT NOT NULL, inheritedgroups VARCHAR(64) NOT NULL, admin INT DEFAULT 0, canmodifyworld INT DEFAULT 0, ignoresrestrictions INT DEFAULT 0, prefix VARCHAR(64), defaultgroup INT DEFAULT 0);
CREATE TABLE blocked_commands (command VARCHAR(255));
CREATE TABLE config (node VARCHAR(64), value INT);

INSERT INTO groups (name, commands, inheritedgroups, defaultgroup) VALUES ('guest', '', 'guest', 1);
INSERT INTO config (node, value) VALUES ('debug', 0);
