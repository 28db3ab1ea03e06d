/**
 * The game's texts for /Text: one row per text index, one column per language in the order of
 * the language menu (EN, FR, DE, SP, IT, PT, BR). A row of one cell is the same in every language.
 * Level names, challenge names, credits and messages are built from the phrases at the end.
 */
final class Texts {

    /**
     * Both row() and join() size a language row by this count. A row given with several cells is
     * returned as it is, so it must hold exactly seven cells, or join() reading index i up to 6
     * fails on a shorter one.
     */
    static final int LANGUAGES = 7;
    /**
     * Number of text indices. The highest one filled below is 251 (the coach's name), so the table
     * covers indices 0 to 251.
     */
    static final int COUNT = 252;

    static String[][] table() {
        // Each inner array is one text index's row of seven strings, indexed by language in menu
        // order (0 EN up to 6 BR).
        String[][] t = new String[COUNT][];
        // Fill every row with "-" first, so an index never assigned below (0 to 15, 18, 53 and 56,
        // for example) still holds a full seven-language row rather than null.
        for (int i = 0; i < COUNT; i++) {
            t[i] = row("-");
        }
        // Rows written out in full list their cells in the language order of the class comment, so
        // French is always the second cell and Brazilian Portuguese the last.
        t[16] = row("presents", "presente", "prasentiert", "presenta", "presenta", "apresenta", "apresenta");
        t[17] = row("a surfing game", "un jeu de surf", "ein Surfspiel", "un juego de surf", "un gioco di surf", "um jogo de surf", "um jogo de surfe");
        t[19] = row("Try our racing game!", "Essaie notre jeu de course !", "Teste unser Rennspiel!", "Prueba nuestro juego de carreras!", "Prova il nostro gioco di corse!", "Experimenta o nosso jogo de corridas!", "Experimente nosso jogo de corrida!");
        t[20] = row("Try our puzzle game!", "Essaie notre jeu de reflexion !", "Teste unser Ratselspiel!", "Prueba nuestro juego de puzles!", "Prova il nostro rompicapo!", "Experimenta o nosso jogo de puzzle!", "Experimente nosso quebra-cabeca!");
        t[21] = row("Try our arcade game!", "Essaie notre jeu d'arcade !", "Teste unser Arcadespiel!", "Prueba nuestro juego arcade!", "Prova il nostro gioco arcade!", "Experimenta o nosso jogo arcade!", "Experimente nosso jogo de arcade!");
        // The 15 LINK labels go to 22 to 36, one per entry. Each entry has a single cell, so its
        // label is the same in every language; for example t[22] is "Game shop" everywhere.
        for (int i = 0; i < 15; i++) {
            t[22 + i] = row(word(LINK, i));
        }
        t[37] = row("Download", "Telecharger", "Herunterladen", "Descargar", "Scarica", "Descarregar", "Baixar");
        t[38] = row("Visit", "Visiter", "Besuchen", "Visitar", "Visita", "Visitar", "Visitar");
        t[39] = row("Send", "Envoyer", "Senden", "Enviar", "Invia", "Enviar", "Enviar");
        t[40] = row("Send for free", "Envoi gratuit", "Kostenlos senden", "Enviar gratis", "Invio gratuito", "Enviar gratis", "Enviar gratis");
        t[41] = row("Give", "Offrir", "Schenken", "Regalar", "Regala", "Oferecer", "Presentear");
        t[42] = row("Top games", "Top jeux", "Top-Spiele", "Top juegos", "Top giochi", "Top jogos", "Top jogos");
        t[43] = row("New games", "Nouveaux jeux", "Neue Spiele", "Juegos nuevos", "Giochi nuovi", "Jogos novos", "Jogos novos");
        t[44] = row("Tell a friend", "Dis-le a un ami", "Einem Freund sagen", "Dilo a un amigo", "Dillo a un amico", "Diz a um amigo", "Conte a um amigo");
        t[45] = row("Give a game", "Offre un jeu", "Spiel schenken", "Regala un juego", "Regala un gioco", "Oferece um jogo", "Presenteie um jogo");
        t[46] = row("Choose", "Choisis", "Wahle", "Elige", "Scegli", "Escolhe", "Escolha");
        t[47] = row("Contacts", "Contacts", "Kontakte", "Contactos", "Contatti", "Contactos", "Contatos");
        t[48] = row("Tell a friend about this game.", "Parle de ce jeu a un ami.", "Erzahl einem Freund von diesem Spiel.", "Habla de este juego a un amigo.", "Parla di questo gioco a un amico.", "Fala deste jogo a um amigo.", "Fale deste jogo a um amigo.");
        t[49] = row("It is free!", "C'est gratuit !", "Es ist kostenlos!", "Es gratis!", "E gratis!", "E gratis!", "E gratis!");
        t[50] = row("Give this game", "Offre ce jeu", "Schenke dieses Spiel", "Regala este juego", "Regala questo gioco", "Oferece este jogo", "Presenteie este jogo");
        t[51] = row("to a friend.", "a un ami.", "einem Freund.", "a un amigo.", "a un amico.", "a um amigo.", "a um amigo.");
        t[52] = row("Sending...", "Envoi...", "Senden...", "Enviando...", "Invio...", "A enviar...", "Enviando...");
        t[54] = row("Friend's number", "Numero de l'ami", "Nummer des Freundes", "Numero del amigo", "Numero dell'amico", "Numero do amigo", "Numero do amigo");
        t[55] = row("Your number", "Ton numero", "Deine Nummer", "Tu numero", "Il tuo numero", "O teu numero", "Seu numero");
        t[57] = row("Type your number", "Tape ton numero", "Gib deine Nummer ein", "Escribe tu numero", "Scrivi il tuo numero", "Escreve o teu numero", "Digite seu numero");
        t[58] = row("Sent! Thank you.", "Envoye ! Merci.", "Gesendet! Danke.", "Enviado! Gracias.", "Inviato! Grazie.", "Enviado! Obrigado.", "Enviado! Obrigado.");
        t[59] = row("Sending failed.", "Echec de l'envoi.", "Senden fehlgeschlagen.", "Error al enviar.", "Invio non riuscito.", "Falha no envio.", "Falha no envio.");
        t[60] = row("No contacts", "Aucun contact", "Keine Kontakte", "Sin contactos", "Nessun contatto", "Sem contactos", "Sem contatos");
        t[61] = row("Type a number first", "Tape d'abord un numero", "Erst eine Nummer eingeben", "Escribe un numero", "Scrivi prima un numero", "Escreve um numero", "Digite um numero");
        t[62] = row("The numbers must differ", "Les numeros doivent differer", "Die Nummern mussen sich unterscheiden", "Los numeros deben ser distintos", "I numeri devono essere diversi", "Os numeros devem ser diferentes", "Os numeros devem ser diferentes");
        t[65] = row("See more games?", "Voir plus de jeux ?", "Mehr Spiele ansehen?", "Ver mas juegos?", "Vedere altri giochi?", "Ver mais jogos?", "Ver mais jogos?");
        t[67] = row("Sent! Your friend will get a message.", "Envoye ! Ton ami recevra un message.", "Gesendet! Dein Freund bekommt eine Nachricht.", "Enviado! Tu amigo recibira un mensaje.", "Inviato! Il tuo amico ricevera un messaggio.", "Enviado! O teu amigo vai receber uma mensagem.", "Enviado! Seu amigo vai receber uma mensagem.");
        // The language names at 69 to 75 follow the menu order and are not translated, so each one
        // reads the same whatever language is active.
        t[69] = row("English");
        t[70] = row("Francais");
        t[71] = row("Deutsch");
        t[72] = row("Espanol");
        t[73] = row("Italiano");
        t[74] = row("Portugues");
        t[75] = row("Portugues (BR)");
        t[77] = row("Version X.X.X", "Version X.X.X", "Version X.X.X", "Version X.X.X", "Versione X.X.X", "Versao X.X.X", "Versao X.X.X");
        // Builds 13 numbered credit lines at 78 to 90 by joining the translated heading with a
        // shared suffix. For i = 78 the suffix is " 1", giving "Credits 1" in English and
        // "Mitwirkende 1" in German; i = 90 gives " 13".
        for (int i = 78; i <= 90; i++) {
            t[i] = join(word(CREDITS, 0), " " + (i - 77));
        }
        t[91] = row("Ride the waves!", "Surfe sur les vagues !", "Reite die Wellen!", "Cabalga las olas!", "Cavalca le onde!", "Apanha as ondas!", "Pegue as ondas!");
        t[92] = row("Find the four shells in every level.", "Trouve les quatre coquillages de chaque niveau.", "Finde die vier Muscheln in jedem Level.", "Encuentra las cuatro conchas de cada nivel.", "Trova le quattro conchiglie di ogni livello.", "Encontra as quatro conchas de cada nivel.", "Encontre as quatro conchas de cada fase.");
        t[93] = row("Levels", "Niveaux", "Level", "Niveles", "Livelli", "Niveis", "Fases");
        t[94] = row("New game", "Nouvelle partie", "Neues Spiel", "Nueva partida", "Nuova partita", "Novo jogo", "Novo jogo");
        t[96] = row("Challenges", "Defis", "Herausforderungen", "Desafios", "Sfide", "Desafios", "Desafios");
        t[97] = row("More games", "Plus de jeux", "Mehr Spiele", "Mas juegos", "Altri giochi", "Mais jogos", "Mais jogos");
        t[98] = row("High scores", "Meilleurs scores", "Bestenliste", "Records", "Record", "Recordes", "Recordes");
        t[99] = row("About", "A propos", "Info", "Acerca de", "Info", "Sobre", "Sobre");
        t[100] = row("Bonus level unlocked!", "Niveau bonus debloque !", "Bonuslevel freigeschaltet!", "Nivel extra desbloqueado!", "Livello bonus sbloccato!", "Nivel bonus desbloqueado!", "Fase bonus liberada!");
        t[101] = row("Hard difficulty unlocked!", "Difficulte difficile debloquee !", "Schwierigkeit schwer freigeschaltet!", "Dificultad dificil desbloqueada!", "Difficolta difficile sbloccata!", "Dificuldade dificil desbloqueada!", "Dificuldade dificil liberada!");
        t[102] = row("Finish the last level on Normal first.", "Termine d'abord le dernier niveau en Normal.", "Beende erst das letzte Level auf Normal.", "Termina antes el ultimo nivel en Normal.", "Finisci prima l'ultimo livello a Normale.", "Termina primeiro o ultimo nivel em Normal.", "Termine antes a ultima fase no Normal.");
        t[103] = row("Finish a level to open the next one.", "Termine un niveau pour ouvrir le suivant.", "Beende ein Level, um das nachste zu offnen.", "Termina un nivel para abrir el siguiente.", "Finisci un livello per aprire il successivo.", "Termina um nivel para abrir o seguinte.", "Termine uma fase para abrir a proxima.");
        t[104] = row("Press 5", "Appuie sur 5", "Drucke 5", "Pulsa 5", "Premi 5", "Carrega no 5", "Aperte 5");
        t[105] = row("Language", "Langue", "Sprache", "Idioma", "Lingua", "Idioma", "Idioma");
        t[106] = row("Reset progress", "Effacer la progression", "Fortschritt loschen", "Borrar progreso", "Azzera progressi", "Apagar progresso", "Apagar progresso");
        t[108] = row("Start a new game? Your progress will be lost.", "Nouvelle partie ? Ta progression sera perdue.", "Neues Spiel? Dein Fortschritt geht verloren.", "Nueva partida? Perderas tu progreso.", "Nuova partita? I progressi andranno persi.", "Novo jogo? O progresso sera perdido.", "Novo jogo? Seu progresso sera perdido.");
        t[109] = row("Reset all progress?", "Effacer toute la progression ?", "Gesamten Fortschritt loschen?", "Borrar todo el progreso?", "Azzerare tutti i progressi?", "Apagar todo o progresso?", "Apagar todo o progresso?");
        t[110] = row("Enable sound?", "Activer le son ?", "Ton einschalten?", "Activar el sonido?", "Attivare l'audio?", "Ativar o som?", "Ativar o som?");
        t[111] = row("Level complete", "Niveau termine", "Level geschafft", "Nivel completado", "Livello completato", "Nivel concluido", "Fase concluida");
        t[112] = row("Falls", "Chutes", "Sturze", "Caidas", "Cadute", "Quedas", "Quedas");
        t[113] = row("Total", "Total", "Gesamt", "Total", "Totale", "Total", "Total");
        t[114] = row("Rating", "Note", "Wertung", "Nota", "Voto", "Nota", "Nota");
        t[116] = row("Difficulty", "Difficulte", "Schwierigkeit", "Dificultad", "Difficolta", "Dificuldade", "Dificuldade");
        t[117] = row("Easy", "Facile", "Leicht", "Facil", "Facile", "Facil", "Facil");
        t[118] = row("Normal", "Normal", "Normal", "Normal", "Normale", "Normal", "Normal");
        t[119] = row("Hard", "Difficile", "Schwer", "Dificil", "Difficile", "Dificil", "Dificil");
        // One pass over the 19 levels fills both the names (149 to 167) and the descriptions (120
        // to 138). Those ranges end just before 168 ("Game over") and 139 ("Exit"). Those two are
        // assigned after this loop, so a 20th level would have its name and description
        // overwritten.
        for (int level = 0; level < 19; level++) {
            boolean bonus = level >= 11;
            // Levels 11 to 18 are numbered from 1 again as challenges, and levels 0 to 10 as
            // levels from 1. Level 11 becomes "Challenge 1" and level 10 becomes "Level 11".
            t[149 + level] = join(word(bonus ? CHALLENGE : LEVEL, 0), " " + (bonus ? level - 10 : level + 1));
            // Bonus levels share one description. Main levels alternate by parity, even ones
            // getting the wave text and odd ones the lanes text, matching Levels.level, where even
            // main levels are wave levels. The chosen array is stored itself, not copied, so
            // several rows share one object with the static table.
            t[120 + level] = word(bonus ? DESCRIBE_BONUS : (level % 2 == 0 ? DESCRIBE_WAVE : DESCRIBE_SCROLL), 0);
        }
        t[139] = row("Exit", "Quitter", "Beenden", "Salir", "Esci", "Sair", "Sair");
        t[140] = row("Loading...", "Chargement...", "Laden...", "Cargando...", "Caricamento...", "A carregar...", "Carregando...");
        t[141] = row("Settings", "Reglages", "Einstellungen", "Ajustes", "Impostazioni", "Definicoes", "Configuracoes");
        t[142] = row("Help", "Aide", "Hilfe", "Ayuda", "Aiuto", "Ajuda", "Ajuda");
        t[143] = row("Controls", "Commandes", "Steuerung", "Controles", "Comandi", "Controlos", "Controles");
        t[144] = row("Goal", "But", "Ziel", "Objetivo", "Scopo", "Objetivo", "Objetivo");
        t[145] = row("Tips", "Astuces", "Tipps", "Consejos", "Consigli", "Dicas", "Dicas");
        t[146] = row("Left and right move, up jumps, 5 attacks. On the water, up and down change lanes.", "Gauche et droite pour bouger, haut pour sauter, 5 pour attaquer. Sur l'eau, haut et bas changent de couloir.", "Links und rechts bewegen, hoch springt, 5 greift an. Auf dem Wasser wechseln hoch und runter die Spur.", "Izquierda y derecha mueven, arriba salta, 5 ataca. En el agua, arriba y abajo cambian de carril.", "Sinistra e destra muovono, su salta, 5 attacca. Sull'acqua, su e giu cambiano corsia.", "Esquerda e direita movem, cima salta, 5 ataca. Na agua, cima e baixo mudam de faixa.", "Esquerda e direita movem, cima pula, 5 ataca. Na agua, cima e baixo mudam de faixa.");
        t[147] = row("Reach the finish. Take the four shells for a bonus level.", "Atteins l'arrivee. Prends les quatre coquillages pour un niveau bonus.", "Erreiche das Ziel. Sammle die vier Muscheln fur ein Bonuslevel.", "Llega a la meta. Coge las cuatro conchas para un nivel extra.", "Raggiungi il traguardo. Prendi le quattro conchiglie per un livello bonus.", "Chega a meta. Apanha as quatro conchas para um nivel bonus.", "Chegue ao final. Pegue as quatro conchas para uma fase bonus.");
        t[148] = row("Rings give points. Hits cost health.", "Les anneaux donnent des points. Les coups coutent de la sante.", "Ringe geben Punkte. Treffer kosten Gesundheit.", "Los anillos dan puntos. Los golpes quitan salud.", "Gli anelli danno punti. I colpi tolgono salute.", "Os aneis dao pontos. Os golpes tiram saude.", "Os aneis dao pontos. Os golpes tiram saude.");
        t[168] = row("Game over", "Partie terminee", "Spiel vorbei", "Fin del juego", "Partita finita", "Fim de jogo", "Fim de jogo");
        t[169] = row("Resume", "Reprendre", "Weiter", "Continuar", "Riprendi", "Continuar", "Continuar");
        t[170] = row("Restart", "Recommencer", "Neu starten", "Reiniciar", "Ricomincia", "Recomecar", "Reiniciar");
        t[171] = row("Quit", "Abandonner", "Aufgeben", "Abandonar", "Abbandona", "Desistir", "Desistir");
        t[172] = row("Sound: on", "Son : oui", "Ton: an", "Sonido: si", "Audio: si", "Som: sim", "Som: sim");
        t[173] = row("Sound: off", "Son : non", "Ton: aus", "Sonido: no", "Audio: no", "Som: nao", "Som: nao");
        t[174] = row("Vibration: on", "Vibreur : oui", "Vibration: an", "Vibracion: si", "Vibrazione: si", "Vibracao: sim", "Vibracao: sim");
        t[175] = row("Vibration: off", "Vibreur : non", "Vibration: aus", "Vibracion: no", "Vibrazione: no", "Vibracao: nao", "Vibracao: nao");
        t[176] = row("Exit the game?", "Quitter le jeu ?", "Spiel beenden?", "Salir del juego?", "Uscire dal gioco?", "Sair do jogo?", "Sair do jogo?");
        t[178] = row("Restart the level?", "Recommencer le niveau ?", "Level neu starten?", "Reiniciar el nivel?", "Ricominciare il livello?", "Recomecar o nivel?", "Reiniciar a fase?");
        t[179] = row("Quit to the main menu?", "Retour au menu principal ?", "Zum Hauptmenu zuruck?", "Volver al menu principal?", "Tornare al menu principale?", "Voltar ao menu principal?", "Voltar ao menu principal?");
        t[180] = row("Continue from the checkpoint?", "Reprendre au point de controle ?", "Vom Kontrollpunkt weiter?", "Continuar desde el control?", "Continuare dal checkpoint?", "Continuar do ponto de controlo?", "Continuar do ponto de controle?");
        t[181] = row("Well done!", "Bravo !", "Gut gemacht!", "Bien hecho!", "Ben fatto!", "Muito bem!", "Muito bem!");
        t[182] = row("Go!", "Vas-y !", "Los!", "Vamos!", "Vai!", "Vai!", "Vai!");
        // Speaker prefixes, indexed by i % 5 in the loop below; they are shared by every language.
        String[] speakers = {"M:", "C:", "T:", "G:", "L:"};
        // Fills 53 message rows, 183 to 235. Speaker and message are both picked by i % 5
        // (MESSAGE.length is 5), so each speaker is always paired with the same line. For i = 183,
        // 183 % 5 = 3 gives "G:" with "Four shells open a bonus level.", joined with no space
        // between them.
        for (int i = 183; i <= 235; i++) {
            t[i] = join(row(speakers[i % 5]), word(MESSAGE, i % MESSAGE.length));
        }
        // One hint per main level at 236 to 246. Odd levels get the lane hint (1). Levels
        // divisible by 4 get the jump and attack hint (0). The rest, 2, 6 and 10, get the
        // checkpoint-flag hint (2). For example, level 4 gives 0 and level 6 gives 2.
        for (int level = 0; level < 11; level++) {
            t[236 + level] = word(HINT, level % 2 == 1 ? 1 : level % 4 == 0 ? 0 : 2);
        }
        // Character names at 247 to 250 use one cell, so they are the same in every language. Only
        // the coach's title at 251 is translated.
        t[247] = row("Kai");
        t[248] = row("Tom");
        t[249] = row("Gus");
        t[250] = row("Lea");
        t[251] = row("Coach", "Coach", "Trainer", "Entrenador", "Allenatore", "Treinador", "Treinador");
        return t;
    }

    /**
     * Exactly 15 entries, matching the loop that writes t[22 + i] for i below 15. Each entry has
     * one cell, which row() copies to all seven languages.
     */
    static final String[][] LINK = {
        {"Game shop"}, {"Racing"}, {"Puzzle"}, {"Arcade"}, {"Football"}, {"Tennis"}, {"Golf"}, {"All sports"},
        {"Snake"}, {"Chess"}, {"Cards"}, {"All classics"}, {"Operator"}, {"News"}, {"Tell a friend"}};
    /**
     * These one-entry tables are read only at index 0 through word(). Each holds a full seven-cell
     * row in menu order, so join() can pair it cell by cell with a suffix.
     */
    static final String[][] CREDITS = {{"Credits", "Credits", "Mitwirkende", "Creditos", "Riconoscimenti", "Creditos", "Creditos"}};
    static final String[][] LEVEL = {{"Level", "Niveau", "Level", "Nivel", "Livello", "Nivel", "Fase"}};
    static final String[][] CHALLENGE = {{"Challenge", "Defi", "Herausforderung", "Desafio", "Sfida", "Desafio", "Desafio"}};
    static final String[][] DESCRIBE_WAVE = {{"Surf the wave to the finish flag.", "Surfe la vague jusqu'au drapeau.", "Surfe die Welle bis zur Zielflagge.", "Surfea la ola hasta la bandera.", "Surfa l'onda fino alla bandiera.", "Surfa a onda ate a bandeira.", "Surfe a onda ate a bandeira."}};
    static final String[][] DESCRIBE_SCROLL = {{"Race along the lanes to the finish.", "Fonce dans les couloirs jusqu'a l'arrivee.", "Rase durch die Spuren ins Ziel.", "Corre por los carriles hasta la meta.", "Corri tra le corsie fino al traguardo.", "Corre pelas faixas ate a meta.", "Corra pelas faixas ate o final."}};
    static final String[][] DESCRIBE_BONUS = {{"Bonus run! As a challenge, one life only.", "Course bonus ! En defi, une seule vie.", "Bonuslauf! Als Herausforderung nur ein Leben.", "Carrera extra! Como desafio, una sola vida.", "Corsa bonus! Come sfida, una sola vita.", "Corrida bonus! Como desafio, so uma vida.", "Corrida bonus! Como desafio, so uma vida."}};
    /**
     * Five messages, indexed by i % MESSAGE.length in the speaker loop; adding an entry changes
     * which message each index in 183 to 235 gets.
     */
    static final String[][] MESSAGE = {
        {"The waves are great today!", "Les vagues sont superbes aujourd'hui !", "Die Wellen sind heute toll!", "Hoy las olas son geniales!", "Oggi le onde sono fantastiche!", "As ondas estao otimas hoje!", "As ondas estao otimas hoje!"},
        {"Grab the rings as you go.", "Attrape les anneaux en route.", "Schnapp dir unterwegs die Ringe.", "Coge los anillos por el camino.", "Prendi gli anelli lungo la strada.", "Apanha os aneis pelo caminho.", "Pegue os aneis pelo caminho."},
        {"Watch out for the crabs.", "Attention aux crabes.", "Pass auf die Krabben auf.", "Cuidado con los cangrejos.", "Attento ai granchi.", "Cuidado com os caranguejos.", "Cuidado com os caranguejos."},
        {"Four shells open a bonus level.", "Quatre coquillages ouvrent un niveau bonus.", "Vier Muscheln offnen ein Bonuslevel.", "Cuatro conchas abren un nivel extra.", "Quattro conchiglie aprono un livello bonus.", "Quatro conchas abrem um nivel bonus.", "Quatro conchas abrem uma fase bonus."},
        {"See you at the finish!", "Rendez-vous a l'arrivee !", "Wir sehen uns im Ziel!", "Nos vemos en la meta!", "Ci vediamo al traguardo!", "Vemo-nos na meta!", "Nos vemos no final!"}};
    /**
     * Hint 0 is for jump and attack, 1 for lanes and 2 for the checkpoint flag, chosen per level
     * by parity and by level % 4 in table().
     */
    static final String[][] HINT = {
        {"Up jumps, 5 attacks.", "Haut pour sauter, 5 pour attaquer.", "Hoch springt, 5 greift an.", "Arriba salta, 5 ataca.", "Su salta, 5 attacca.", "Cima salta, 5 ataca.", "Cima pula, 5 ataca."},
        {"Up and down change lanes.", "Haut et bas changent de couloir.", "Hoch und runter wechseln die Spur.", "Arriba y abajo cambian de carril.", "Su e giu cambiano corsia.", "Cima e baixo mudam de faixa.", "Cima e baixo mudam de faixa."},
        {"Touch the flag to save your place.", "Touche le drapeau pour garder ta place.", "Beruhre die Flagge, um deinen Platz zu sichern.", "Toca la bandera para guardar tu sitio.", "Tocca la bandiera per salvare la posizione.", "Toca na bandeira para guardar o lugar.", "Toque na bandeira para guardar seu lugar."}};

    /**
     * A single cell becomes a new seven-cell array with that text in every language. Any other
     * length is returned as the very array passed in, with no copy and no length check.
     */
    private static String[] row(String... cells) {
        if (cells.length == 1) {
            String[] all = new String[LANGUAGES];
            java.util.Arrays.fill(all, cells[0]);
            return all;
        }
        return cells;
    }

    /**
     * Looks up one entry of a phrase table and expands it if it has a single cell. Multi-cell
     * entries come back as the static table's own array.
     */
    private static String[] word(String[][] words, int index) {
        return row(words[index]);
    }

    /**
     * Appends a suffix that reads the same in every language, such as a number, by expanding it to
     * a full row first.
     */
    private static String[] join(String[] first, String second) {
        return join(first, row(second));
    }

    /**
     * Concatenates cell by cell with no separator, so any spacing must be part of one of the
     * parts, as in " 1". Both rows need at least seven cells, and the result is always a new
     * array.
     */
    private static String[] join(String[] first, String[] second) {
        String[] all = new String[LANGUAGES];
        for (int i = 0; i < LANGUAGES; i++) {
            all[i] = first[i] + second[i];
        }
        return all;
    }
}
