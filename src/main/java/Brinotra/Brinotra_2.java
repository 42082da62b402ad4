package Brinotra;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Brinotra_2 extends Application
{    
    public void start(Stage stage) throws Exception
    {
        // getResource resolves brinotra.fxml relative to this class's package, so the file must sit
        // beside it.
        stage.setScene(new Scene(FXMLLoader.load(getClass().getResource("brinotra.fxml"))));
        stage.setTitle("Fourier");
        stage.show();
    }
    
    public static void main(String[] args)
    {
        launch(args);
    }
}
