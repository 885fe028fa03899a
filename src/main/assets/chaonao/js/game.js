window.game = "chaonao";
