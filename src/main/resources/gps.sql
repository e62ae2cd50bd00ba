-- the database the key server reads; other programs fill it
-- pwd = AES_ENCRYPT(password, password), privatekey = AES_ENCRYPT(private key, password)
CREATE DATABASE IF NOT EXISTS gps;
CREATE TABLE IF NOT EXISTS gps.users (
    username VARCHAR(64) NOT NULL PRIMARY KEY,
    pwd BLOB,
    privatekey BLOB,
    publickey TEXT,
    basepassword VARCHAR(255),
    veh INT
);
